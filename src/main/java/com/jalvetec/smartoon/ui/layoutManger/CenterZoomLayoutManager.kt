/*
 * Scales each visible item of a linear RecyclerView by its distance from the list's center along
 * the scroll axis, so the centered item stays full size and items shrink toward the edges. After
 * every layout pass, and after every scroll on the active axis, the matching centerZoom method
 * walks the attached children, sets scaleX and scaleY, and reports each scale to the optional
 * listener.
 */
package com.jalvetec.smartoon.ui.layoutManger

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CenterZoomLayoutManager(
    context: Context,
    orientation: Int,
    private val mShrinkAmount: Float = 0.9f,
    listener: ICenterZoomListener?
) : LinearLayoutManager(context, orientation, false) {
    /**
     * Fraction of the half-size over which shrinking happens; items farther than this all get the
     * minimum scale.
     */
    private val mShrinkDistance = 0.9f
    private var mListener: ICenterZoomListener? = listener
    //移动时的缩放
    override fun scrollVerticallyBy(
        dy: Int,
        recycler: RecyclerView.Recycler?,
        state: RecyclerView.State?
    ): Int {
        // Holds the scrolled distance; it stays 0 for horizontal lists, so no vertical scroll is
        // consumed.
        var orientation = 0
        if (getOrientation() == VERTICAL) {
            orientation = super.scrollVerticallyBy(dy, recycler, state)
            centerZoomVertically()
        }
        return orientation
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // Scales are reapplied after each layout, so newly laid-out children are zoomed before any
        // scroll.
        if (orientation == HORIZONTAL) {
            centerZoomHorizontal()
        } else {
            centerZoomVertically()
        }
    }

    override fun scrollHorizontallyBy(
        dx: Int,
        recycler: RecyclerView.Recycler?,
        state: RecyclerView.State?
    ): Int {
        var orientation = 0
        if (getOrientation() == HORIZONTAL) {
            orientation = super.scrollHorizontallyBy(dx, recycler, state)
            centerZoomHorizontal()
        }
        return orientation
    }

    //纵向滚动居中缩放
    private fun centerZoomVertically() {
        //RecyclerView在屏幕中央的位置
        val mCenter = height / 2f
        val mD0: Float = 0f
        val mD1 = mShrinkDistance * mCenter
        val mS0 = 1.0f
        val mS1 = 1.0f - mShrinkAmount
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            //求出item在mCenter屏幕中处于的位置
            val childCenter = (getDecoratedBottom(child!!) + getDecoratedTop(child)) / 2f
            val d = Math.min(mD1, Math.abs(mCenter - childCenter))
            //位于中心调距离0-0.9区间的缩放比例
            val scale = (mS1 - mS0) * (d - mD0) / (mD1 - mD0) + mS0
            child.scaleX = scale
            child.scaleY = scale
            mListener?.apply {
                // Index is the position among attached children, not the adapter position.
                onZoom(scale,i)
            }
        }

    }

    //横向滚动居中缩放
    private fun centerZoomHorizontal() {
        val mCenter = width / 2f
        val mD0: Float = 0f
        val mD1 = mShrinkDistance * mCenter
        val mS0 = 1.0f
        val mS1 = 1.0f - mShrinkAmount
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i) as ViewGroup
            //求出item在mCenter屏幕中处于的位置
            val childCenter = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2f
            val d = Math.min(mD1, Math.abs(mCenter - childCenter))
            //位于中心调距离0-0.9区间的缩放比例
            val scale = (mS1 - mS0) * (d - mD0) / (mD1 - mD0) + mS0
            child.scaleX = scale
            child.scaleY = scale
            mListener?.apply {
                onZoom(scale,i)
            }
        }
    }


    interface ICenterZoomListener {
        fun onZoom(scale:Float,index:Int)
    }
}
