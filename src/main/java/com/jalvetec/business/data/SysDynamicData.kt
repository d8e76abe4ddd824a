/*
 * Holds one system dynamic notice and derives its label and detail text from type on every read.
 */
package com.jalvetec.business.data

import com.jalvetec.framework.utils.LhStringUtils

data class SysDynamicData(
        var type: Int,
        val objectId: String,
        val objectType: String,
        val from: UserInfo?,
        val video: VideoData?,
        val createTime: Long,
        val description: String?
) {

    val function: String get() {
        // Every type but 4 falls to the second label, and des is then empty.
        return if (type == 4) {
            "评论:"
        } else {
            "赞了你的视频"
        }
    }

    val des: String get() {
        return if (type == 4) {
            LhStringUtils.getString(description)
        } else {
            ""
        }
    }
}
