/*
 * Binds the activity's full-screen share layout to a SHARE_MEDIA callback that callers assign
 * after binding.
 */
package com.jalvetec.smartoon.ui.common.function

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.initShareView

class FullScreenShareHelper private constructor(shareView: ViewGroup) {

    var itemClick: ((SHARE_MEDIA) -> Unit)? = null

    init {
        initShareView(shareView) {
            // Read when initShareView calls back, not at construction, so a callback set after
            // bindShare still fires; while null, the choice is dropped.
            itemClick?.invoke(it)
        }
    }

    companion object {
        fun bindShare(activity: AppCompatActivity): FullScreenShareHelper {
            // Throws when the layout lacks this view, e.g. before setContentView.
            return FullScreenShareHelper(activity.findViewById(R.id.full_screen_share_layout)
                    ?: throw RuntimeException("can not find share ViewGroup"))
        }
    }
}
