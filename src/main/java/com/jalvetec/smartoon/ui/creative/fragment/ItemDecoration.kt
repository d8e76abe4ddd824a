/*
 * Sets the spacing around each item of a grid RecyclerView so that neighbouring items share the
 * divider gaps evenly. It only acts when the layout manager is a GridLayoutManager and leaves the
 * offsets from super otherwise. It finds the item's row from the span lookup. The first row gets a
 * full top gap or none, and the last row gets a full bottom gap. Inner row edges get half a gap
 * each. Last-row detection counts four items per row.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.orhanobut.logger.Logger

class ItemDecoration(val dividerWidth: Int, val dividerHeight: Int, val isShowFirstTopDivider: Boolean = true) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // An adapter must be set whenever the grid branch runs, because this count is unwrapped
        // with !! below.
        val itemCount = parent.adapter?.itemCount
        val position = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            val spanGroupIndex = layoutManager.spanSizeLookup.getSpanGroupIndex(position, layoutManager.spanCount)
            val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, layoutManager.spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            val isTopRow = isTopRow(spanGroupIndex)
            val isBottomRow = isBottomRow(itemCount!!, spanGroupIndex)
            Logger.d("spanGroupIndex = $spanGroupIndex spanIndex = $spanIndex isTopRow = $isTopRow isBottomRow = $isBottomRow " +
                    "isFirstColumn = ${isFirstColumn(spanGroupIndex, spanIndex, spanSize)} isLastColumn = ${isLastColumn(spanGroupIndex, spanIndex, spanSize)} position = $position")
            // A single row is both first and last, so it takes the optional top gap and a full
            // bottom gap.
            if (isTopRow && isBottomRow) {
                outRect.top = if (isShowFirstTopDivider) dividerHeight else 0
                outRect.bottom = dividerHeight
            } else if (isTopRow) {
                outRect.top = if (isShowFirstTopDivider) dividerHeight else 0
                outRect.bottom = dividerHeight / 2
            } else if (isBottomRow) {
                outRect.top = dividerHeight / 2
                outRect.bottom = dividerHeight
            } else {
                outRect.top = dividerHeight / 2
                outRect.bottom = dividerHeight / 2
            }
            // Every item gets half the width on each side, so two side-by-side items are one full
            // width apart, while the outer grid edges keep only half.
            outRect.left = dividerWidth / 2
            outRect.right = dividerWidth / 2
            Logger.d("spanGroupIndex ${outRect.toString()}")
        }
    }

    /**
     * 是否是最后一行
     * @param childCount 总数
     * @param spanGroupIndex 当前item的组索引
     */
    private fun isBottomRow(childCount: Int, spanGroupIndex: Int): Boolean {
        // 按每行4列计算最后一行的索引
        val bottomRow = (if (childCount % 4 == 0) childCount / 4 else (childCount / 4) + 1) - 1
        return spanGroupIndex == bottomRow
    }

    /**
     * 是否是第一列
     * @param spanGroupIndex 当前item的组索引
     * @param spanIndex 当前item的在组索引
     * @param spanSize 当前item的占比
     */
    private fun isFirstColumn(spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        // Only spanIndex decides the result, and the value only feeds the debug log in
        // getItemOffsets.
        return spanIndex == 0
    }

    /**
     * 是否是最后一列
     * @param spanGroupIndex 当前item的组索引
     * @param spanIndex 当前item的在组索引
     * @param spanSize 当前item的占比
     */
    private fun isLastColumn(spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        // Index 3 is the last column only in a four-column grid.
        return spanIndex == 3
    }

    /**
     * 是否是第一行
     * @param spanGroupIndex 当前item的组索引
     */
    private fun isTopRow(spanGroupIndex: Int): Boolean {
        return spanGroupIndex == 0
    }
}
