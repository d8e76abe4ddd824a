/*
 * Shares link and video data to Facebook through the SDK's share dialog. Both paths build link
 * content from the share URL, passed through getReal, and only that URL goes into the content.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.net.Uri
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.jalvetec.framework.utils.getReal
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareVideoData

class FaceBookShareCore : ShareCore() {
    override fun shareUrl(activity: Activity, data: ShareData) {
        shareInternal(activity, data.shareUrl, data.title, data.description, data.cover)
    }

    override fun shareVideo(activity: Activity, data: ShareVideoData) {
        shareInternal(activity, data.shareUrl, data.title, data.description, data.cover)
    }

    private fun shareInternal(activity: Activity, url: String, title: String, des: String, cover: String) {
        val content = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url.getReal()))
            .build()
        // AUTOMATIC leaves it to the SDK to choose how the dialog is presented.
        ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC)
    }
}
