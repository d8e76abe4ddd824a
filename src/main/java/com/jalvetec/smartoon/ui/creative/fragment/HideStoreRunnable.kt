/*
 * Hides the iv_store text view in the callback's fragment when run; view!! throws if the fragment
 * has no view.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.widget.TextView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

internal class HideStoreRunnable(private val callback: CreativeFragment.ControllerViewCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        view!!.findViewById<TextView>(R.id.iv_store).setVisible(false)
    }
}
