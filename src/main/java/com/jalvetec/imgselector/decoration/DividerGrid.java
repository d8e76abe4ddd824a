/*
 * Splits one spacing value among the cells of each row so that every column comes out the same
 * width. The span count is the one passed in, or else the grid layout manager's. Each cell's
 * offsets are worked out from its adapter position alone.
 */
package com.jalvetec.imgselector.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Even spacing between the cells of a grid, and around it too when includeEdge is set. Without a
 * span count it takes the one of the grid's layout manager.
 */
public class DividerGrid extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean includeEdge;
    private final int spanCount;

    public DividerGrid(int space, boolean includeEdge) {
        this(space, includeEdge, 0);
    }

    public DividerGrid(int space, boolean includeEdge, int spanCount) {
        this.space = space;
        this.includeEdge = includeEdge;
        this.spanCount = spanCount;
    }

    private int spanCount(RecyclerView parent) {
        // A positive span count passed in wins, and a manager that is not a grid counts as one
        // column.
        if (spanCount > 0) return spanCount;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) return ((GridLayoutManager) manager).getSpanCount();
        if (manager instanceof StaggeredGridLayoutManager) return ((StaggeredGridLayoutManager) manager).getSpanCount();
        return 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position keeps its offsets unchanged.
        if (position < 0) return;
        int spans = spanCount(parent);
        // Items are placed as if each takes one span, by position only.
        int column = position % spans;
        if (includeEdge) {
            // With space 12 and 3 spans, left/right are 12/4, 8/8 and 4/12. Each cell gives up 16,
            // the gaps between cells are 12 and the outer edges keep 12. Only the first row gets a
            // top offset, and every row gets a bottom one.
            outRect.left = space - column * space / spans;
            outRect.right = (column + 1) * space / spans;
            if (position < spans) outRect.top = space;
            outRect.bottom = space;
        } else {
            // With space 12 and 3 spans, left/right are 0/8, 4/4 and 8/0. The gaps between cells
            // are 12 and the outer edges are 0, and every row but the first gets the space on top.
            outRect.left = column * space / spans;
            outRect.right = space - (column + 1) * space / spans;
            if (position >= spans) outRect.top = space;
        }
    }
}
