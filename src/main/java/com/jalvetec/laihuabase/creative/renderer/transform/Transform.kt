/*
 * Base for sprite animations: each subclass's transform(progress) writes its result into
 * tempMatrix, alpha and clipRect.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.laihuabase.model.Sprite

abstract class Transform(val sprite: Sprite, val animType: String) {
    var tempMatrix = Matrix()
    var alpha = 255 // drawable的透明度
    var clipRect = RectF()

    abstract fun transform(progress: Float)
}
