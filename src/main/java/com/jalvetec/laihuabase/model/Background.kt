/*
 * Value holder for a background's optional image source, opacity, blur and color, with mutable
 * size.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

/**
 * Width and height start at zero, and fileType defaults to the background-image file type.
 */
data class Background(
    val resourceId :String? = null,
    val url :String? = null,
    val opacity :Int? = null,
    val blur :Int? = null,
    val color :String? = null,
    var width :Int = 0,
    var height :Int = 0,
    val fileType :Int = ValueOf.ElementFileType.BACKGROUND_IMG.type
)
