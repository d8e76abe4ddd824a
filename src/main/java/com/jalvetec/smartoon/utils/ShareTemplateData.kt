/*
 * Shares like ShareVideoData, but with its own type code and temp=true in both link forms.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper

class ShareTemplateData : ShareVideoData(){

    override fun getUmMinType(): String {
        return "8"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        return if(isGroup) {
            // Group links use the app path and vid, others use videoId, and the title is left
            // empty.
            UrlHelper.getShareBaseUrl() + "/app/share?vid=" + videoId + "&group=${isGroup}&temp=true&title="
        } else {
            UrlHelper.getShareBaseUrl() + "/share?videoId=" + videoId + "&temp=true&title="
        }
    }
}
