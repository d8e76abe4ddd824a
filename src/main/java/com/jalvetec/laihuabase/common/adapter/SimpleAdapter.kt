/*
 * Adapter over a fixed list. typeOf chooses each row's view type, and the row is created from the
 * first ItemHolder with that type. A full bind runs the data binder and then the event binder; a
 * bind with payloads uses the payload binder when there is one.
 */
package com.jalvetec.laihuabase.common.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 多类型列表：typeOf 给出每条数据的 viewType，对应 holders 中 viewType 相同的 ItemHolder
 */
class SimpleAdapter<T>(
    val data: List<T>,
    private val holders: Array<ItemHolder<T>>,
    private val typeOf: (T, Int) -> Int
) : RecyclerView.Adapter<ViewHolder<T>>() {

    override fun getItemViewType(position: Int) = typeOf(data[position], position)

    /**
     * A view type that no holder matches makes first throw NoSuchElementException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<T> =
        ViewHolder.getViewHolder(parent.context, this, parent, holders.first { it.viewType == viewType })

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int) {
        val item = data[position]
        holder.itemHolder.dataBinder?.invoke(holder, item, position)
        holder.itemHolder.eventBinder?.invoke(holder, item, position)
    }

    override fun onBindViewHolder(holder: ViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        val payloadsBinder = holder.itemHolder.payloadsBinder
        // Empty payloads mean a full rebind, and so does a holder without a payload binder; in
        // both cases the event binder runs again too.
        if (payloads.isEmpty() || payloadsBinder == null) {
            onBindViewHolder(holder, position)
        } else {
            payloadsBinder.invoke(holder, data[position], position, payloads)
        }
    }

    override fun getItemCount() = data.size
}
