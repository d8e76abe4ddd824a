/*
 * Treats each registered AcrobatItem as one view type, numbered by registration order.
 * getItemViewType picks the first item that accepts a row, and view creation and binding are
 * forwarded to that item. Listeners read data back through AcroViewHolder.withData when an event
 * fires, so they get the row's current position.
 */
package com.jalvetec.framework.ui.adapter.acroadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter declared as a DSL:
 * AcrobatAdapter<T> { itemDSL { resId(..); showItem { d, pos, view -> .. }; onClick { d, pos -> .. } } }
 * or item { SomeAcrobatItem() }. Each row is shown by the first registered item whose
 * isMeetData takes its data.
 */
class AcrobatAdapter<T>(init: AcrobatAdapter<T>.() -> Unit) : RecyclerView.Adapter<AcrobatAdapter.AcroViewHolder<T>>() {
    private val items = ArrayList<AcrobatItem<T>>()
    private var emptyEvent: (() -> Unit)? = null

    /**
     * Every assignment, including the one in setData, redraws all rows. Changing the list in place
     * notifies nothing.
     */
    var data: ArrayList<T> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
            checkEmpty()
        }

    init {
        init()
    }

    fun itemDSL(init: AcrobatDSL<T>.() -> Unit) {
        items.add(AcrobatDSL<T>().apply(init))
    }

    fun item(create: () -> AcrobatItem<T>) {
        items.add(create())
    }

    /**
     * Shows a copy of list (the caller's list stays its own) and returns the adapter.
     */
    fun setData(list: List<T>?): AcrobatAdapter<T> {
        // A null list becomes an empty one, which also fires the empty callback.
        data = if (list == null) ArrayList() else ArrayList(list)
        return this
    }

    /**
     * Called whenever the data are set or an item is removed and nothing is left.
     */
    fun setEmptyEvent(event: () -> Unit) {
        emptyEvent = event
    }

    /**
     * Removes the row at position from the data and the list.
     */
    fun notifyItemRemove(position: Int) {
        // Out-of-range positions, such as one from a stale click, are ignored.
        if (position !in data.indices) return
        data.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows after the removed one so their positions shift down. For example,
        // removing position 2 of 5 rebinds positions 2 and 3.
        notifyItemRangeChanged(position, data.size - position)
        checkEmpty()
    }

    private fun checkEmpty() {
        if (data.isEmpty()) emptyEvent?.invoke()
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        val d = data[position]
        // Items are tried in registration order. A catch-all item, one with no isMeetData check,
        // must be registered last or it hides the items after it.
        val index = items.indexOfFirst { it.isMeetData(d, position) }
        check(index >= 0) { "no AcrobatItem takes position $position" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AcroViewHolder<T> {
        val item = items[viewType]
        val view = LayoutInflater.from(parent.context).inflate(item.getResId(), parent, false)
        // The item wires its listeners once per holder, not on every bind.
        return AcroViewHolder(view, this).also { item.onViewCreate(parent, view, it) }
    }

    override fun onBindViewHolder(holder: AcroViewHolder<T>, position: Int) {
        items[holder.itemViewType].showItem(data[position], position, holder.itemView)
    }

    override fun onBindViewHolder(holder: AcroViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        // Payloads come from notifyItemChanged and let the item update only part of the view.
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else items[holder.itemViewType].showItemPayload(data[position], position, holder.itemView, payloads)
    }

    class AcroViewHolder<T>(itemView: View, private val adapter: AcrobatAdapter<T>) : RecyclerView.ViewHolder(itemView) {

        /**
         * Runs action with this row's data and position, unless the row is no longer bound.
         */
        fun withData(action: (T, Int) -> Unit) {
            // Reads the position at event time. A removed row reports NO_POSITION (-1), which
            // fails the index check.
            val pos = adapterPosition
            if (pos in adapter.data.indices) action(adapter.data[pos], pos)
        }
    }
}
