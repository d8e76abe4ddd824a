/*
 * Hides the btn_unrevoke image button in the callback's fragment when run; view!! throws if the
 * fragment has no view.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.widget.ImageButton
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

internal class HideUnrevokeButtonRunnable(private val callback: CreativeFragment.ControllerViewCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        view!!.findViewById<ImageButton>(R.id.btn_unrevoke).setVisible(false)
    }
}
