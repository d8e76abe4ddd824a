/*
 * Serializable base share payload whose getRealShareUrl returns shareUrl unchanged for every
 * target; subclasses override it to build per-target links.
 */
package com.jalvetec.smartoon.utils

import android.app.Activity

import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.utils.getReal

import java.io.Serializable

open class ShareData(
        var shareUrl: String,
        var title: String = "",
        var description: String = "",
        var cover: String = "",
        var isGroup: Boolean = false,
        var page: String = "",
        var showDownload: Boolean = false,
        //分享时需要携带用户数据
        var userInfo: UserInfo? = null,
        var isShowIndividuation: Boolean = false
) : Serializable {

    /**
     * Fills shareUrl, title and description with empty strings and leaves the other fields at
     * their defaults.
     */
    constructor() : this("", "", "")

    open fun getRealShareUrl(it: SHARE_MEDIA = SHARE_MEDIA.MESSAGE): String {
        return shareUrl
    }

    open fun getCoverUmImg(activity: Activity): String {
        return cover.getReal()
    }

}
