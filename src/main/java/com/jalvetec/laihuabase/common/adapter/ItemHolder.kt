/*
 * Describes one kind of list row for SimpleAdapter: its layout, its view type and up to three
 * binders set by chained calls. Each binder runs with the ViewHolder as receiver and is given the
 * item and its position, and setting a binder again replaces the earlier one.
 */
package com.jalvetec.laihuabase.common.adapter

/**
 * 一种条目：布局、viewType，以及每次绑定时调用的 bindData 和 bindEvent
 */
class ItemHolder<T>(val resLayoutId: Int, val viewType: Int) {

    internal var dataBinder: (ViewHolder<T>.(T, Int) -> Unit)? = null
    internal var eventBinder: (ViewHolder<T>.(T, Int) -> Unit)? = null
    internal var payloadsBinder: (ViewHolder<T>.(T, Int, MutableList<Any>) -> Unit)? = null

    fun bindData(binder: ViewHolder<T>.(T, Int) -> Unit): ItemHolder<T> {
        dataBinder = binder
        return this
    }

    /**
     * 局部刷新（notifyItemChanged 带 payload）时代替 bindData 调用
     */
    fun bindDataPayloads(binder: ViewHolder<T>.(T, Int, MutableList<Any>) -> Unit): ItemHolder<T> {
        payloadsBinder = binder
        return this
    }

    fun bindEvent(binder: ViewHolder<T>.(T, Int) -> Unit): ItemHolder<T> {
        eventBinder = binder
        return this
    }
}
