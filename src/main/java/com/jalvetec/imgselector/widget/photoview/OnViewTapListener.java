/*
 * The callback PhotoView uses to report a confirmed single tap and its position.
 */
package com.jalvetec.imgselector.widget.photoview;

import android.view.View;

public interface OnViewTapListener {
    /**
     * A single tap on the view, at x and y in the view.
     */
    void onViewTap(View view, float x, float y);
}
