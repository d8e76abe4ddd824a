@file:JvmName("SpriteLocalDataKt")

package com.jalvetec.laihuabase.model

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.framework.utils.ImageUtils

/**
 * 深拷贝
 */
fun SpriteLocalData.deepCopy() = copy(
    viewbox = RectF(this.viewbox),
    matrix = Matrix(this.matrix),
    svgBitmap = if (ImageUtils.isValidateBitmap(this.svgBitmap)) Bitmap.createBitmap(this.svgBitmap!!) else null
)
