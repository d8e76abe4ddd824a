/*
 * Gives every RecyclerView child equal spacing on all four sides and paints that space in one
 * solid colour. getItemOffsets reserves mDividerHeight on each side of each child, and onDraw
 * fills four rectangles around each visible child inside that reserved space.
 */
package com.jalvetec.laihuabase.widget.itemdecoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * mColor defaults to 0, which as an ARGB colour is fully transparent, so the dividers take up
 * space but show nothing unless a colour is passed.
 */
class DividerGridItemDecoration (var mDividerHeight: Int, mColor: Int = 0) : RecyclerView.ItemDecoration() {
    private val mPaint: Paint    = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        mPaint.setColor(mColor)
        mPaint.setStyle(Paint.Style.FILL)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        //右侧和底部需要加等量的分隔线
        for (i in 0 until childCount) {
            val child =parent.getChildAt(i)
            // The left and right strips reach mDividerHeight above and below the child so that the
            // corners get filled. For example, a child at left 10, top 10, bottom 50 with a height
            // of 4 gives a left strip of (6, 6, 10, 54).
            val left = Rect(child.left - mDividerHeight, child.top - mDividerHeight, child.left, child.bottom + mDividerHeight)
            val top = Rect(child.left, child.top - mDividerHeight, child.right, child.top)
            val right = Rect(child.right, child.top - mDividerHeight, child.right + mDividerHeight, child.bottom + mDividerHeight)
            val bottom = Rect(child.left, child.bottom, child.right  , child.bottom + mDividerHeight)
            c.drawRect(left, mPaint)
            c.drawRect(top, mPaint)
            c.drawRect(right, mPaint)
            c.drawRect(bottom, mPaint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        outRect.top = mDividerHeight
        outRect.left = mDividerHeight
        outRect.right = mDividerHeight
        outRect.bottom = mDividerHeight
    }
}
