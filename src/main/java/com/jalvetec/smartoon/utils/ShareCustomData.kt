/*
 * Share data for a video whose link uses shareVideoId when non-empty, otherwise videoId; for
 * example, an empty shareVideoId falls back to videoId.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper

class ShareCustomData(
        isShowLinkButton: Boolean = false,
        videoId: String,
        var shareVideoId: String? = null
) : ShareData() {
    var isShowLinkButton = isShowLinkButton
    var videoId: String = videoId

    fun getVid(): String {
        return if (shareVideoId.isNullOrEmpty()) videoId else shareVideoId!!
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        return UrlHelper.getShareBaseUrl() + "/share?videoId=${getVid()}"
    }
}
