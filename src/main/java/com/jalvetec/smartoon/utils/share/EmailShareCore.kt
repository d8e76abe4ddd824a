/*
 * Shares by opening an app chooser for an email intent whose subject is the title and whose body
 * is the share URL, each passed through getReal; link and video data take the same path.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.content.Intent
import com.jalvetec.framework.utils.getReal
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareVideoData

class EmailShareCore : ShareCore() {
    override fun shareUrl(activity: Activity, data: ShareData) {
        senEmail(activity, data.title, data.shareUrl)
    }

    override fun shareVideo(activity: Activity, data: ShareVideoData) {
        senEmail(activity, data.title, data.shareUrl)
    }

    private fun senEmail(activity: Activity, title: String, content: String) {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "message/rfc822"
        i.putExtra(Intent.EXTRA_SUBJECT, title.getReal())
        i.putExtra(Intent.EXTRA_TEXT, content.getReal())
        activity.startActivity(Intent.createChooser(i, "Choose Email Client"))
        // Success fires once the chooser is launched, not after any mail is sent.
        success(media)
    }
}
