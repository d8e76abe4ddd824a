/*
 * Serializable video record holding playback URL, thumbnail, title and description, plus mutable
 * flags set after construction.
 */
package com.jalvetec.business.data

import java.io.Serializable

data class VideoData(
    val id: String?,
    var url: String,
    val description: String,
    var thumbnailUrl: String,
    var title: String,
    val direction: Int = 1,
    val createTime: Long = 0,
    var screen: String = "") : Serializable {
    var mUserInfo: UserInfo? = null
    /**
     * No-arg constructor sets all five required strings to empty.
     */
    constructor() : this("", "", "", "", "")
    var isNotChoice = false

    var mIsCompetition = false
}
