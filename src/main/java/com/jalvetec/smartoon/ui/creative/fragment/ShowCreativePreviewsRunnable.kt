package com.jalvetec.smartoon.ui.creative.fragment

import android.widget.ImageView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * Makes the iv_creative_previews image visible in the callback's fragment when run; view!! throws
 * if the fragment has no view.
 */
internal class ShowCreativePreviewsRunnable(private val callback: CreativeFragment.ControllerViewCallback) :
    Runnable {
    override fun run() = callback.fragment.run {
        view!!.findViewById<ImageView>(R.id.iv_creative_previews).setVisible(true)
    }
}
