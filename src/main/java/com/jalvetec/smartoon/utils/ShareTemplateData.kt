package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareTemplateData : ShareVideoData(){

    override fun getUmMinType(): String {
        return "8"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        // Same URL shapes as the parent, but with temp=true so the link marks a template share.
        return if(isGroup()) {
            UrlHelper.shareBaseUrl + "/app/share?vid=" + videoId + "&group=${isGroup()}&temp=true&title="
        } else {
            UrlHelper.shareBaseUrl + "/share?videoId=" + videoId + "&temp=true&title="
        }
    }
}
