/*
 * Returns the fixed flag for every touch: true consumes each event, and false passes them on.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.view.MotionEvent
import android.view.View

internal class DisableTabLayoutTouchListener(private val disable: Boolean) :
    View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        return disable
    }
}
