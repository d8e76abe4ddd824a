/*
 * Video share data linking to collegeShare with type 34, the same value getUmMinType returns.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper

class ShareCollegeData : ShareVideoData() {

    override fun getUmMinType(): String {
        return "34"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        return UrlHelper.getShareBaseUrl() + "/collegeShare?&videoId=$videoId&type=34"
    }
}
