/*
 * Adds spacing between cells of a RecyclerView grid. For each child, getItemOffsets asks the
 * GridLayoutManager's SpanSizeLookup for the child's row, starting column and span size, logs
 * them, and then sets the bottom and side insets from dividerHeight. Other layout managers get
 * only the default offsets from super. The private row and column helpers work out whether a cell
 * sits right before or after a full-width item (span size 6) by stepping through adapter
 * positions.
 */
package com.jalvetec.smartoon.ui.main

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ViewUtils
import com.orhanobut.logger.Logger

class ItemDecoration : RecyclerView.ItemDecoration() {
    /**
     * Pixel size of the gap. It is used whole for the bottom inset and halved for the side insets,
     * so two neighbouring cells add up to one gap. With integer division, 5px gives 2px per side,
     * so the space between columns is 4px.
     */
    var dividerHeight = ViewUtils.dip2px(2f)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val adapter = parent.adapter
        val count = adapter?.itemCount
        // This can be RecyclerView.NO_POSITION (-1) for a view that is no longer in the adapter.
        val childAdapterPosition = parent.getChildAdapterPosition(view)

        val lm = parent.layoutManager

        when (lm) {
            is GridLayoutManager -> {
                val spanSizeLookup = lm.spanSizeLookup
                val spanGroupIndex = spanSizeLookup.getSpanGroupIndex(childAdapterPosition, lm.spanCount)
                val spanIndex = spanSizeLookup.getSpanIndex(childAdapterPosition, lm.spanCount)
                val spanSize = spanSizeLookup.getSpanSize(childAdapterPosition)
                Logger.t("ItemDecoration").d("SpanGroupIndex = %d", spanGroupIndex)
                Logger.t("ItemDecoration").d("SpanIndex = %d", spanIndex)
                Logger.t("ItemDecoration").d("SpanSize = %d", spanSize)

                when {
                    // A cell with span size 2 only gets a bottom gap and no side inset.
                    spanSize == 2 -> {
                        outRect.bottom = dividerHeight
                    }
                    // A single-span cell that starts at column 0 puts half the gap on its right
                    // edge.
                    spanSize == 1 && spanIndex == 0 -> {
                        outRect.bottom = dividerHeight
                        outRect.right = dividerHeight * 1 / 2
                    }
                    else -> {
                        outRect.left = dividerHeight / 2
                        outRect.bottom = dividerHeight
                    }
                }
            }
        }
    }

    /**
     * Returns true when the item just before this cell's row has span size 6. It steps back from
     * the cell's spanIndex to reach that item: a size-2 cell at index 2 is the row's second item,
     * so position-2 is checked. Full-width cells, spanIndex/size pairs not listed here, and
     * positions outside 0..count-1 all give false.
     */
    private fun isTopRow(spanSizeLookup: GridLayoutManager.SpanSizeLookup, position: Int, count: Int, spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        if (position < 0 || count < position || spanSize == 6) {
            return false
        }

        val judgePosition: Int = when {
            spanSize == 2 && spanIndex == 0 -> {
                position - 1
            }
            spanSize == 2 && spanIndex == 2 -> {
                position - 2
            }
            spanSize == 2 && spanIndex == 4 -> {
                position - 3
            }
            spanSize == 3 && spanIndex == 0 -> {
                position - 1
            }
            spanSize == 3 && spanIndex == 3 -> {
                position - 2
            }
            else -> {
                -1
            }
        }

        if (judgePosition < 0 || count - 1 < judgePosition) {
            return false
        }

        if (spanSizeLookup.getSpanSize(judgePosition) != 6) {
            return false
        }

        return true
    }

    /**
     * Mirrors isTopRow, but steps forward past the last cell of the row. For example, a size-3
     * cell at index 0 checks position+2. Positions below 1, full-width cells and unlisted
     * spanIndex/size pairs give false.
     */
    private fun isBottomRow(spanSizeLookup: GridLayoutManager.SpanSizeLookup, position: Int, count: Int, spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        if (position < 1 || count - 1 < position || spanSize == 6) {
            return false
        }
        val judgePosition: Int = when {
            spanSize == 2 && spanIndex == 0 -> {
                position + 3
            }
            spanSize == 2 && spanIndex == 2 -> {
                position + 2
            }
            spanSize == 2 && spanIndex == 4 -> {
                position + 1
            }
            spanSize == 3 && spanIndex == 0 -> {
                position + 2
            }
            spanSize == 3 && spanIndex == 3 -> {
                position + 1
            }
            else -> {
                -1
            }
        }
        if (judgePosition < 0 || count - 1 < judgePosition) {
            return false
        }

        if (spanSizeLookup.getSpanSize(judgePosition) != 6) {
            return false
        }

        return true
    }

    /**
     * Only spanIndex is checked, so any cell that starts the row counts as the first column.
     */
    private fun isFirstColumn(spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        return spanIndex == 0
    }

    /**
     * True only for a cell that ends a 6-span row: size 2 at index 4, or size 3 at index 3.
     */
    private fun isLastColumn(spanGroupIndex: Int, spanIndex: Int, spanSize: Int): Boolean {
        return (spanIndex == 4 && spanSize == 2) || (spanIndex == 3 && spanSize == 3)
    }
}
