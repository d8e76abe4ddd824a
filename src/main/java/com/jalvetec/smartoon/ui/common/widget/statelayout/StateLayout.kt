/*
 * Swaps the container's children for an inflated empty-state or loading layout registered through
 * the setters; each show call does nothing until its layout is set.
 */
package com.jalvetec.smartoon.ui.common.widget.statelayout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

class StateLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attributeSet, defStyle) {

    private var EMPTY_TYPE = 0
    private val LOADING_TYPE = 1

    var emptyItem: ItemView? = null
    var loadingItem: ItemView? = null

    fun setEmptyRes(resLayoutId: Int) {
        emptyItem = ItemView(resLayoutId, EMPTY_TYPE)
    }

    fun setLoadingRes(resLayoutId: Int) {
        loadingItem = ItemView(resLayoutId, LOADING_TYPE)
    }

    fun showEmptyView() {
        emptyItem ?: return
        addItemView(emptyItem!!)
    }

    fun showLoadingView() {
        loadingItem ?: return
        addItemView(loadingItem!!)
    }

    /**
     * Every existing child is removed, including content the caller added.
     */
    private fun addItemView(item: ItemView) {
        val view = inflater(item.resLayoutId)
        removeAllViews()
        // The view was inflated without a parent, so its root layout params are not applied; it is
        // sized here to fill the container.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun inflater(resLayoutId: Int): View {
        return LayoutInflater.from(context).inflate(resLayoutId, null, false)
    }

}
