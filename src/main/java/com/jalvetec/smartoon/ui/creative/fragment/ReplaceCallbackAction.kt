/*
 * Restores the editor after a replace. It refreshes the AbsElementFragment tabs, hides the ff_mask
 * overlay, calls disableTabLayout with false, and then re-enables the element controller view and
 * sets it to STATE_IDLE.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.view.View
import androidx.core.util.forEach
import com.jalvetec.laihuabase.creative.widget.controller.ElementControllerView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

internal class ReplaceCallbackAction(private val callback: CreativeFragment.EditCallback) :
    () -> Unit {
    override fun invoke() {
        callback.fragment.run {
            //替换结束后解锁tab
            tabFragment.forEach { _, fragment ->
                if (fragment is AbsElementFragment) {
                    // Entries in tabFragment of any other type are skipped and not refreshed.
                    fragment.notifyDataChange()
                }
            }
            view!!.findViewById<View>(R.id.ff_mask).setVisible(false)
            disableTabLayout(0, false)
            view!!.findViewById<ElementControllerView>(R.id.elementControllerView)
                .apply {
                    isEnabled = true
                    setState(STATE_IDLE)
                }
        }
    }
}
