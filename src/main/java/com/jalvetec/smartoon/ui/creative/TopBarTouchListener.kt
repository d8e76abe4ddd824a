/*
 * Logs an analytics event on every touch and returns false, so the touch is not consumed and the
 * view handles it normally.
 */
package com.jalvetec.smartoon.ui.creative

import android.view.MotionEvent
import android.view.View
import com.jalvetec.laihuabase.statics.eventU

object TopBarTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        eventU("export_click_title_import")
        return false
    }
}
