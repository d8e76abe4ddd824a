/*
 * Shares link and video data alike by copying the share URL to the system clipboard as plain text.
 * It then reports success for the current media, shows the copy toast and passes an event name to
 * eventU.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareVideoData

class CopyLinkShareCore : ShareCore() {
    override fun shareUrl(activity: Activity, data: ShareData) {
        copy(activity,data.shareUrl)
    }

    override fun shareVideo(activity: Activity, data: ShareVideoData) {
        copy(activity,data.shareUrl)
    }
    private fun copy(activity: Activity,content:String){
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val clip = ClipData.newPlainText("Label", content.getReal())
        clipboard.setPrimaryClip(clip)
        // Success is reported as soon as the clip is set, since no other app takes part.
        success(media)
        toastS(R.string.share_copy)
        eventU("click_copy_link")
    }
}
