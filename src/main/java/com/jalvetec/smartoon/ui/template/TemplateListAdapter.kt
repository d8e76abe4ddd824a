/*
 * Feeds a RecyclerView with template cards in one of two modes chosen by type. In NORMAL mode each
 * template gets a card, plus one add cell whose tap calls the listener's onAddNewTemplate; the add
 * cell comes first when parentIndex is 0 and last otherwise. In LIKE mode there is no add cell,
 * and a single hint cell replaces the list when the user is logged out or has no entries.
 * getItemCount, getItemViewType and onBindViewHolder must agree on this slot layout.
 */
package com.jalvetec.smartoon.ui.template

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.framework.utils.ScreenUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.utils.startTemplateDetailActivity

/**
 * The adapter never calls a notify method itself, so callers that change datas, type or
 * parentIndex must notify it.
 */
class TemplateListAdapter(
    val listener: ITemplateListListener,
    var datas: List<TemplateData>,
    var orientation: Int
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any view type other than type_add gets a TemplateViewHolder.
     */
    val type_normal = 1

    /**
     * Sets where the add cell goes in NORMAL mode: 0 puts it at position 0, and any other value
     * puts it after the last template.
     */
    var parentIndex = 0

    val type_add = 0
    var type = ItemType.NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only NORMAL mode with the type_add view type inflates the add layout.
        return if (type == ItemType.NORMAL && viewType == type_add) {
            AddViewHolder(
                listener,
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_template_add, parent, false),
                orientation
            )
        } else {
            TemplateViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_homepate_template, parent, false),
                orientation
            )
        }
    }

    override fun getItemCount(): Int {
        return when {
            // There is one slot per template plus the add cell, so 5 templates give 6 items.
            type == ItemType.NORMAL -> datas.size + 1
            else -> {
                // When logged in with entries, the count is exactly those entries. When logged out
                // or the list is empty, a single hint cell shows, so the count is never 0.
                if (AccountUtils.hasLogined()) {
                    if (datas.isEmpty()) {
                        1
                    } else {
                        datas.size
                    }
                } else {
                    1
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            getItemViewType(position) == type_add -> {
                if (holder is AddViewHolder) {
                    holder.bindData()
                }
            }
            else -> {
                if (holder is TemplateViewHolder) {
                    // When the add item leads the list, data positions are shifted by one
                    val pos = if (parentIndex == 0) position - 1 else position
                    // With parentIndex 0 and 3 templates, positions 1 to 3 bind datas[0] to
                    // datas[2]. When the add cell is last, positions 0 to 2 bind directly.
                    when {
                        type == ItemType.NORMAL -> holder.bindData(pos, type, datas)
                        // LIKE mode has no add cell, so it uses the unshifted position. A lone
                        // hint cell binds at position 0 without reading datas.
                        type == ItemType.LIKE -> {
                            if (AccountUtils.hasLogined()) {
                                if (datas.isEmpty()) {
                                    holder.bindData(position, type, datas)
                                } else {
                                    holder.bindData(position, type, datas)
                                }
                            } else {
                                holder.bindData(position, type, datas)
                            }
                        }
                    }
                }
            }

        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (type == ItemType.NORMAL) {
            // With 3 templates, the add cell is position 0 here; otherwise it is position 3, one
            // past the last template.
            if (parentIndex == 0) {
                if (position == 0)
                    type_add
                else
                    type_normal
            } else {
                if (position == datas.size)
                    type_add
                else
                    type_normal
            }
        } else
            type_normal
    }

    /**
     * The same holder serves template cards and hint cells, so each bind sets visibility, text and
     * the click listener again.
     */
    class TemplateViewHolder(var view: View, var orientation: Int) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.tv_title)
        var image: ImageView = view.findViewById(R.id.iv_plate_img)
        var hint: TextView = view.findViewById(R.id.tv_hint)

        init {
            when {
                orientation == ValueOf.TemplateOptimized.Orientation.Vertical.value -> {
                    // Three columns with four 10dp gaps and a portrait image. If dip2px(10f)
                    // returns 30 on a 1080 px screen, the width is (1080 - 120) / 3 = 320 and the
                    // height is 320 * 16 / 9 = 568 after integer truncation.
                    val itemWidth =
                        (ScreenUtils.getScreenWidth(this.view.context) - ViewUtils.dip2px(10f) * 4) / 3
                    image.layoutParams.width = itemWidth
                    image.layoutParams.height = itemWidth * 16 / 9
                }
                else -> {
                    // Two columns with three gaps. Using the same numbers, the width is (1080 -
                    // 90) / 2 = 495 and the height is 495 * 9 / 16 = 278.
                    val itemWidth =
                        (ScreenUtils.getScreenWidth(this.view.context) - ViewUtils.dip2px(10f) * 3) / 2
                    image.layoutParams.width = itemWidth
                    image.layoutParams.height = itemWidth * 9 / 16
                }
            }
        }

        /**
         * index must be a valid datas index whenever a template is shown. It is not read when a
         * hint is shown.
         */
        fun bindData(index: Int, type: ItemType, datas: List<TemplateData>) {
            view.round(10f)
            view.elevation = 1f
            when {
                type == ItemType.NORMAL -> {
                    val data = datas[index]
                    title.text = data.title

                    // A recycled holder may still have an INVISIBLE title and image from a hint
                    // bind, so visibility is set explicitly.
                    title.setVisible(true)

                    image.setVisible(true)

                    hint.visibility = View.GONE

                    view.context.loadImage(
                        data.thumbnailUrl,
                        image,
                        R.drawable.template_placeholder,
                        R.drawable.template_placeholder
                    )

                    itemView.setOnClickListener {
                        // The click captures this template's id and the holder's orientation.
                        view.context.startTemplateDetailActivity(orientation, data.id)
                    }
                }
                type == ItemType.LIKE -> {
                    when {
                        AccountUtils.hasLogined() -> {
                            when {
                                // Logged in but nothing liked: the card keeps its size and shows
                                // only the no-likes hint.
                                datas.isEmpty() -> {
                                    title.visibility = View.INVISIBLE
                                    image.visibility = View.INVISIBLE
                                    hint.visibility = View.VISIBLE
                                    hint.text =
                                        view.context.getString(R.string.hint_no_like_for_the_moment)

                                    // This empty listener replaces any handler left by an earlier
                                    // bind of the recycled view, so a tap here does nothing.
                                    itemView.setOnClickListener {

                                    }
                                }
                                else -> {

                                    val data = datas[index]
                                    title.text = data.title

                                    title.setVisible(true)

                                    image.setVisible(true)

                                    hint.visibility = View.GONE

                                    view.context.loadImage(
                                        data.thumbnailUrl,
                                        image,
                                        R.drawable.template_placeholder,
                                        R.drawable.template_placeholder
                                    )

                                    itemView.setOnClickListener {
                                        view.context.startTemplateDetailActivity(
                                            orientation,
                                            data.id
                                        )
                                    }
                                }
                            }
                        }
                        else -> {
                            // Logged out: the card shows the login hint, and a tap opens
                            // LoginActivity.
                            title.visibility = View.INVISIBLE
                            image.visibility = View.INVISIBLE
                            hint.visibility = View.VISIBLE
                            hint.text = view.context.getString(R.string.hint_no_login)
                            itemView.setOnClickListener {
                                val context = it.context
                                val intent = Intent(context, LoginActivity::class.java)
                                intent.putExtras(bundleOf("pageName" to "模版列表"))
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The add cell appears only in NORMAL mode and is sized with fixed pixel gaps.
     */
    class AddViewHolder(
        val listener: ITemplateListListener,
        var view: View,
        var orientation: Int
    ) : RecyclerView.ViewHolder(view) {
        var rootView: ConstraintLayout = view.findViewById(R.id.item)

        init {
            when {
                orientation == ValueOf.TemplateOptimized.Orientation.Vertical.value -> {
                    // On a 1080 px screen, the width is (1080 - 90) / 3 = 330 and the height is
                    // 330 * 16 / 9 = 586.
                    val itemWidth =
                        (ScreenUtils.getScreenWidth(this.view.context) - 30 * 3) / 3
                    rootView.layoutParams.width = itemWidth
                    rootView.layoutParams.height = itemWidth * 16 / 9
                }

                else -> {
                    // On a 1080 px screen, the width is (1080 - 60) / 2 = 510 and the height is
                    // 510 * 9 / 16 = 286.
                    val itemWidth =
                        (ScreenUtils.getScreenWidth(this.view.context) - 30 * 2) / 2
                    rootView.layoutParams.width = itemWidth
                    rootView.layoutParams.height = itemWidth * 9 / 16
                }
            }
        }

        fun bindData() {
            view.round(10f)
            // The add cell sits higher than the template cards, whose elevation is 1.
            view.elevation = 2f
            itemView.setOnClickListener {
                listener.onAddNewTemplate()
            }
        }
    }

    enum class ItemType {
        NORMAL,
        LIKE
    }

    /**
     * The add cell fires this callback, which is implemented by the adapter's owner.
     */
    interface ITemplateListListener {
        fun onAddNewTemplate()
    }
}
