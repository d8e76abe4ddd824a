/*
 * Video share data linking to discoverShare with type 1, the same value getUmMinType returns.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper

class ShareFindData : ShareVideoData() {

    override fun getUmMinType(): String {
        return "1"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        return UrlHelper.getShareBaseUrl() + "/discoverShare?&videoId=$videoId&type=1"
    }
}
