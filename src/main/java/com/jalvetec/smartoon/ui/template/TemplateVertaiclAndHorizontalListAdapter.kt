/*
 * Adapts a mixed list of template items to a RecyclerView, using each item's type code as its view
 * type. Vertical and horizontal entries each share a card layout with their placeholder variant,
 * and a separate type marks the end of the list.
 */
package com.jalvetec.smartoon.ui.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.startTemplateDetailActivity

/**
 * 横竖屏列表适配器
 */
class TemplateVertaiclAndHorizontalListAdapter(var datas: List<TemplateItem<*>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            // A real entry and its placeholder inflate the same layout and differ only in how they
            // are bound.
            TemplateItemType.VERTICAL_TEMPLATE.value, TemplateItemType.NULL_PLACEHOLDER_VERTICAL_TEMPLATE.value -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_homepate_vertical_template, null, false)
                holder = BaseViewHolder(itemView)
            }
            TemplateItemType.HORIZONTAL_TEMPLATE.value, TemplateItemType.NULL_PLACEHOLDER_HORIZONTAL_TEMPLATE.value -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_homepate_horizontal_template, null, false)
                holder = BaseViewHolder(itemView)
            }
            TemplateItemType.NO_MORE.value -> {
                val itemView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_not_has_more, null, false)
                holder = NoHasMoreViewHolder(itemView)
            }
            else -> throw Error("未知类型")
        }
        return holder
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewItemType = getItemViewType(position)
        when (viewItemType) {
            TemplateItemType.VERTICAL_TEMPLATE.value, TemplateItemType.HORIZONTAL_TEMPLATE.value -> {
                holder.itemView.setVisible(true)
                if (holder is BaseViewHolder) {
                    // Each real entry's data must be a TemplateData; any other payload makes this
                    // cast throw.
                    holder.bindData(datas[position].data as TemplateData)
                }
            }
            TemplateItemType.NULL_PLACEHOLDER_VERTICAL_TEMPLATE.value, TemplateItemType.NULL_PLACEHOLDER_HORIZONTAL_TEMPLATE.value -> {
                // Placeholders are only hidden, never bound, so their card carries no data.
                holder.itemView.setVisible(false)
            }
            TemplateItemType.NO_MORE.value -> {
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type codes stored in the items must match the TemplateItemType values handled in
        // onCreateViewHolder, or view creation throws.
        return datas[position].type
    }

    /**
     * Holds one template card. Every bind restyles the root view and replaces its click listener,
     * so a recycled holder always opens the template it last showed.
     */
    class BaseViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        fun bindData(data: TemplateData) {
            view.round(10f)
            view.elevation = 1f
            val title: TextView? = view.findViewById(R.id.tv_title)
            // The layout must contain tv_title; without it, this non-null assertion throws.
            title!!.text = data.title
            // The same placeholder image is used while loading and when loading fails.
            view.context.loadImage(data.thumbnailUrl,
                    view.findViewById(R.id.iv_plate_img),
                    R.drawable.template_placeholder,
                    R.drawable.template_placeholder)
            //跳转模板详情
            view.setOnClickListener {
                // Only templateId is passed, so the detail screen gets the function's default
                // direction.
                view.context.startTemplateDetailActivity(templateId = data.id)
            }
        }
    }
}
