/*
 * Base class for the share platforms: subclasses must handle link and video data, while image
 * sharing and activity results do nothing unless overridden.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.content.Intent
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareImgData
import com.jalvetec.smartoon.utils.ShareVideoData

abstract class ShareCore {
    protected val TAG: String = this::class.java.name
    /**
     * Callers set media before sharing; subclasses pass it to every callback they fire, and it
     * stays MORE otherwise.
     */
    var media: SHARE_MEDIA = SHARE_MEDIA.MORE
    protected var success: (SHARE_MEDIA) -> Unit = {}
    protected var cancel: (SHARE_MEDIA) -> Unit = {}
    protected var error: (SHARE_MEDIA, Throwable) -> Unit = { _, _ -> }
    abstract fun shareUrl(activity: Activity, data: ShareData)
    abstract fun shareVideo(activity: Activity, data: ShareVideoData)

    open fun shareImg(activity: Activity, data: ShareImgData) {

    }

    /**
     * Until bind runs, results go to the default no-op lambdas.
     */
    fun bind(s: (SHARE_MEDIA) -> Unit, c: (SHARE_MEDIA) -> Unit, e: (SHARE_MEDIA, Throwable) -> Unit) {
        success = s
        cancel = c
        error = e
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){

    }
}
