/*
 * Builds a vertical list of template sections, where each row holds a title, a "more" link and its
 * own horizontal RecyclerView of templates. Rows below the size of datas.data show one section
 * each, and the single row after them shows datas.favoritesTemplate. Each TemplatesViewHolder
 * creates one TemplateListAdapter over its own mutable list; binding refills that list and sets
 * the inner adapter's type before notifying it. The "more" links open MoreTemplateActivity with
 * the section index, or LikeTemplateListAcitity with the orientation. ItemDecoration leaves a
 * fixed right gap after every horizontal item.
 */
package com.jalvetec.smartoon.ui.template

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.TemplatesWrapperData
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.smartoon.R

class VerticalTemplateListAdapter(val listener: TemplateListAdapter.ITemplateListListener,
                                  var datas: TemplatesWrapperData,
                                  var orientation: Int) : RecyclerView.Adapter<VerticalTemplateListAdapter.TemplatesViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplatesViewHolder {
        // The same orientation is forwarded to every holder and from there to its inner adapter.
        return TemplatesViewHolder(listener, LayoutInflater.from(parent.context).inflate(R.layout.item_templatepate_layout, null, false),orientation)
    }

    // One extra row at the end for the liked templates section
    override fun getItemCount(): Int {
        // An empty data list still yields one row, the liked section.
        return datas.run { data.size + 1 }
    }

    override fun onBindViewHolder(holder: TemplatesViewHolder, position: Int) {
        // Example: with three sections, positions 0 to 2 take this branch and position 3 falls to
        // the liked branch.
        if (position < datas.data.size) {
            holder.title.text = datas.data[position].name
            // Each section element must be a HomeTemplateData, otherwise the cast throws
            // ClassCastException.
            holder.bindNormalData(datas.data[position] as HomeTemplateData, position)
            holder.more.setOnClickListener {
                val intent = Intent(it.context, MoreTemplateActivity::class.java)
                // The index extra is the adapter position captured at bind time.
                intent.putExtras(bundleOf(Pair<String, Int>("index", position)))
                it.context.startActivity(intent)
            }
        } else {
            holder.title.text = holder.recyclerView.context.resources.getString(R.string.mine_like)
            holder.bindLikeData(datas.favoritesTemplate)
            holder.more.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    val intent = Intent(it.context, LikeTemplateListAcitity::class.java)
                    // Here the extra is the orientation under the key "direction", not a section
                    // index.
                    intent.putExtras(bundleOf(Pair<String, Int>("direction", orientation)))
                    it.context.startActivity(intent)
                }

            })
        }
    }

    class TemplatesViewHolder(val listener: TemplateListAdapter.ITemplateListListener,var view :View,var orientation: Int) : RecyclerView.ViewHolder(view) {
        lateinit var title: TextView
        lateinit var more: TextView
        lateinit var recyclerView: RecyclerView
        /**
         * Backing list for the inner adapter; it is cleared and refilled but never reassigned, so
         * the reference handed over in init stays the one being changed.
         */
        var data: MutableList<TemplateData> = mutableListOf()
        lateinit var templateListAdapter: TemplateListAdapter

        init {
            title = view.findViewById(R.id.tv_section_title)
            more = view.findViewById(R.id.tv_plate_more)
            recyclerView = view.findViewById(R.id.recycler_list) as RecyclerView
            templateListAdapter = TemplateListAdapter(listener,data,orientation)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.addItemDecoration(ItemDecoration())
            recyclerView.adapter = templateListAdapter
        }


        fun bindNormalData(homeTemplateData: HomeTemplateData, position: Int) {
            data.clear()
            data.addAll(homeTemplateData.data)
            // parentIndex is set only for normal sections; bindLikeData leaves whatever value an
            // earlier bind of this holder stored.
            templateListAdapter.parentIndex = position
            templateListAdapter.type = TemplateListAdapter.ItemType.NORMAL
            // A full notify follows every refill because the whole list content is replaced.
            templateListAdapter.notifyDataSetChanged()
        }

        fun bindLikeData(conllectionData: MutableList<TemplateData>) {
            data.clear()
            data.addAll(conllectionData)
            templateListAdapter.type = TemplateListAdapter.ItemType.LIKE
            templateListAdapter.notifyDataSetChanged()
        }

    }

    class ItemDecoration : RecyclerView.ItemDecoration() {

        /**
         * 10 dp converted to pixels, used as the right offset of each horizontal item.
         */
        var dividerHeight = ViewUtils.dip2px(10f)

        val mPaint: Paint by lazy {
            Paint().apply {
                color = Color.TRANSPARENT
                isAntiAlias = true
            }
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(c, parent, state)
            // Only the children currently attached to the RecyclerView are visited.
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val childView = parent.getChildAt(i)
                // The rectangle covers the gap reserved by getItemOffsets, spanning dividerHeight
                // pixels from the child's right edge at the child's full height.
                val mBounds = Rect(
                        childView.right,
                        childView.top,
                        (childView.right + dividerHeight),
                        childView.bottom
                )
                c.drawRect(mBounds, mPaint)
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only the right side is offset, so the last item also gets the gap.
            outRect.right = dividerHeight
        }
    }
}
