package com.jalvetec.smartoon.utils

import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R

fun shareTitle (title:String?):String {
    return LhStringUtils.getString(title)
}

/**
 * The fallback text is used when des is null or blank, so a whitespace-only description never
 * reaches the share sheet; platfrom is not read here.
 */
fun shareDescription (platfrom: SHARE_MEDIA, des: String?, isGroup: Boolean = false): String {
    val s = if ( isGroup ) getS(R.string.person_works_share) else getS(R.string.share_des)
    return if (des.isNullOrBlank()) {
        s
    } else {
        des
    }
}

/**
 * Null page or videoId is sent as an empty string, so every event always carries all four keys.
 */
fun eventCallback (event:String,result:String,platform: SHARE_MEDIA,page:String?,videoId:String?) {
    val map = HashMap<String,String>()
    map["channel"] = platform.getShareChannel()
    map["page_name"] = page ?: ""
    map["key_id"] = videoId ?: ""
    map["result"] = result
    eventU(event,map)
}

val ShareData?.source: String
    get() {
        // The getter always returns an empty string whatever the receiver, including a null one.
        this?.isGroup
        return ""
    }
