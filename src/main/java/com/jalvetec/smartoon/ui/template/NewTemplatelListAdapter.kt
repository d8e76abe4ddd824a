/*
 * Turns a list of TemplateData into rows of three layouts: a big card, a small card, and an
 * end-of-list row. getItemViewType chooses the type from a sentinel id and the position.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills card rows through
 * BaseViewHolder.bindData, which also sets up navigation to the template detail.
 */
package com.jalvetec.smartoon.ui.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.jalvetec.business.data.TemplateData
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.startTemplateDetailActivity

class NewTemplatelListAdapter(var datas: List<TemplateData>) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * These ints are the view-type codes that getItemViewType returns and onCreateViewHolder
     * switches on.
     */
    enum class ItemType(val type: Int) {
        SMALL_NORMAL_TYPE(0),
        BIG_TYPE(1),
        NO_MORE(2)
    }
    override fun getItemCount(): Int {
        return datas.size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder: ViewHolder
        if (viewType == ItemType.BIG_TYPE.type) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_big_template_layout, null, false)
            viewHolder = BaseViewHolder(view)
        } else if (viewType == ItemType.SMALL_NORMAL_TYPE.type) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_small_normal_template_layout, null, false)
            viewHolder = BaseViewHolder(view)
        } else if (viewType == ItemType.NO_MORE.type) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_not_has_more, null, false)
            viewHolder = NoHasMoreViewHolder(view)
        }else {
            // Any code other than the three ItemType values throws.
            throw Error("未知类型")
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Only card rows are bound with data, and the end-of-list row keeps its static layout.
        if (viewType == ItemType.BIG_TYPE.type || viewType == ItemType.SMALL_NORMAL_TYPE.type) {
            holder.itemView.setVisible(true)
            if (holder is BaseViewHolder) {
                holder.bindData(datas[position])
            }
        } else {
            TemplateItemType.NO_MORE.value
        }
    }

    /**
     * The sentinel id wins over position. Otherwise positions 0, 5, 10… are big cards and all
     * others are small, so a list of seven items gives big, small, small, small, small, big,
     * small.
     */
    override fun getItemViewType(position: Int): Int {
        return if(datas[position].id == "NO_MORE_DATA") {
            ItemType.NO_MORE.type
        }else if(position % 5 == 0) {
            ItemType.BIG_TYPE.type
        }else {
            ItemType.SMALL_NORMAL_TYPE.type
        }
    }

    /**
     * Views are looked up once per holder, and bindData overwrites every field on each bind
     * because holders are recycled.
     */
    class BaseViewHolder(var view: View) : ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val iconScreenDirection: ImageView = view.findViewById(R.id.iv_template_driection)
        val image: ImageView = view.findViewById(R.id.iv_plate_img)
        fun bindData(data: TemplateData) {
            title.text = data.title
            // Only the Horizontal orientation value gets the horizontal icon, and every other
            // value shows the vertical one.
            val direction = if (data.direction == ValueOf.TemplateOptimized.Orientation.Horizontal.value)
                R.drawable.icon_screen_horizontal else R.drawable.icon_screen_vertical
            iconScreenDirection.setImageResource(direction)
            loadImage(view.context, data.thumbnailUrl, image, R.drawable.template_placeholder, R.drawable.template_placeholder)
            // The listener is replaced on each bind, so it always opens the item currently bound.
            view.setOnClickListener {
                startTemplateDetailActivity(view.context,0,data.id,null,0)
            }

            val vip: TextView = view.findViewById(R.id.iv_vip)
            // A payType above zero shows the badge, while zero or a negative value hides it.
            // Setting it in both branches keeps a recycled row from showing a stale badge.
            if (data.payType > 0) {
                vip.visibility = View.VISIBLE
            } else {
                vip.visibility = View.GONE
            }
        }
    }
}
