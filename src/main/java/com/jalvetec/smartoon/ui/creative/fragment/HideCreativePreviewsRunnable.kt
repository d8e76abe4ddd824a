/*
 * Hides the iv_creative_previews image in the callback's fragment when run; view!! throws if the
 * fragment has no view.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.widget.ImageView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

internal class HideCreativePreviewsRunnable(private val callback: CreativeFragment.ControllerViewCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        view!!.findViewById<ImageView>(R.id.iv_creative_previews).setVisible(false)
    }
}
