/*
 * Shows the iv_store text view only when SceneEntitySetMgr reports no current sprite. If a sprite
 * is current, the view's visibility is left unchanged. view!! throws if the fragment has no view.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.widget.TextView
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

internal class ShowStoreRunnable(private val callback: CreativeFragment.ControllerViewCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        if (SceneEntitySetMgr.getCurrentSprite() == null) {
            view!!.findViewById<TextView>(R.id.iv_store).setVisible(true)
        }
    }
}
