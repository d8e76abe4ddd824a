/*
 * Stores the lambdas given in an itemDSL block and calls them from the AcrobatItem overrides. Each
 * setter replaces the earlier value, so the last call in the block wins.
 */
package com.jalvetec.framework.ui.adapter.acroadapter

import android.view.View
import android.view.ViewGroup

/**
 * An AcrobatItem put together from lambdas, inside AcrobatAdapter { itemDSL { ... } }.
 */
class AcrobatDSL<T> : AcrobatItem<T>() {
    /**
     * Stays 0 until resId is called; inflating 0 fails, so the block must set it.
     */
    private var resId = 0
    private var show: ((T, Int, View) -> Unit)? = null
    private var showPayload: ((T, Int, View, List<Any>) -> Unit)? = null
    private var viewCreate: ((ViewGroup, View, AcrobatAdapter.AcroViewHolder<T>) -> Unit)? = null
    private var meetData: ((T, Int) -> Boolean)? = null

    fun resId(resId: Int) {
        this.resId = resId
    }

    fun showItem(show: (T, Int, View) -> Unit) {
        this.show = show
    }

    fun showItemPayload(showPayload: (T, Int, View, List<Any>) -> Unit) {
        this.showPayload = showPayload
    }

    fun onViewCreate(viewCreate: (ViewGroup, View, AcrobatAdapter.AcroViewHolder<T>) -> Unit) {
        this.viewCreate = viewCreate
    }

    /**
     * Gesture callbacks are stored in the base class, which reads them in onViewCreate, so they
     * reach only rows created afterwards.
     */
    fun onClick(click: (T, Int) -> Unit) = setClick(click)

    fun onDoubleTap(doubleTap: (T, Int) -> Unit) = setDoubleTap(doubleTap)

    fun longPress(longPress: (T, Int) -> Unit) = setLongPress(longPress)

    fun isMeetData(meetData: (T, Int) -> Boolean) {
        this.meetData = meetData
    }

    override fun getResId(): Int = resId

    /**
     * Without an isMeetData lambda, this item accepts every row.
     */
    override fun isMeetData(d: T, pos: Int): Boolean = meetData?.invoke(d, pos) ?: true

    override fun showItem(d: T, pos: Int, view: View) {
        show?.invoke(d, pos, view)
    }

    override fun showItemPayload(d: T, pos: Int, view: View, payloads: List<Any>) {
        // Falls back to a full showItem when no payload lambda is set.
        showPayload?.invoke(d, pos, view, payloads) ?: showItem(d, pos, view)
    }

    override fun onViewCreate(parent: ViewGroup, view: View, viewHolder: AcrobatAdapter.AcroViewHolder<T>) {
        // super wires the gesture listeners first, so viewCreate may replace them.
        super.onViewCreate(parent, view, viewHolder)
        viewCreate?.invoke(parent, view, viewHolder)
    }
}
