/*
 * Describes one media item by URLs, title and two timing values; only mIsChoose can change.
 */
package com.jalvetec.laihuabase.model

data class MediaMaterial(
    val id: String,
    val url: String,
    val thumbnailUrl: String?,
    val title: String,
    val duration: Float,
    val during: Float = 0f,
    var mIsChoose: Boolean = false,
    val author: String?= null,
    val payType: Int = 0
)
