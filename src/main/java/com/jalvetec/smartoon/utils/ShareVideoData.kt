/*
 * Holds a video's id and builds its share link and mini-program path; subclasses override the type
 * code and the link.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.api.UrlHelper

open class ShareVideoData(
    var videoId:String,
    var url: String? = null,
    var direction: Int?= null
) : ShareData(){

    constructor() : this("")

    fun setUmMinPath(path: String) {
        umMinPathValue = path
    }

    fun getUmMinPath(): String {
        // getUmMinType is open, so a subclass's code lands here: videoId "abc" gives
        // ...?vid=abc&type=1.
        return ValueOf.WEIXIN.MINI_PROGRAM_PATH + "?vid=" + videoId + "&type=" + getUmMinType()
    }

    private var umMinPathValue:String = ""

    open fun getUmMinType(): String {
        return "1"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        return if(isGroup) {
            // Group shares use the app path with group=true; both forms end with an empty title.
            UrlHelper.getShareBaseUrl() + "/app/share?vid=" + videoId + "&group=${isGroup}&temp=false&title="
        } else {
            UrlHelper.getShareBaseUrl() + "/share?videoId=" + videoId + "&temp=false&title="
        }
    }
}
