/*
 * Draws the hand bitmap with its top-left at the point mapped by pointMatrix, minus the offsets
 * given to the base class.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

class GestureRenderer(private val handBitmap: Bitmap, offsetX: Float, offsetY: Float) : BaseGestureRenderer(offsetX, offsetY) {

    override fun draw(canvas: Canvas, point: PointF, pointMatrix: Matrix) {
        val drawPoint = getDrawPoint(point, pointMatrix)
        canvas.drawBitmap(handBitmap, drawPoint.x, drawPoint.y, null)
    }

}
