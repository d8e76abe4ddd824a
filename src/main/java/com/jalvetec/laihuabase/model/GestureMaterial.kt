package com.jalvetec.laihuabase.model

/**
 * 手势素材：url_1 为手的图片，nibCoord_1 为笔尖坐标 "x,y"
 */
data class GestureMaterial(
    val id: String,
    val url_1: String?,
    val nibCoord_1: String?,
    val title: String,
    val position: String,
    val thumbnailUrl_1: String? = null
)
