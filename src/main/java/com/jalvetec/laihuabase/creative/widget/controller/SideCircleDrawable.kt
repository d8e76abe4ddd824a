/*
 * Draws a small white filled circle with a gray shadow at a point that each subclass computes from
 * ControllerInfo, and centers the touchable icon area on that same point. Drawing and hit-testing
 * both happen only when info.isEnableLandscapeOrPortraitOrientationScaling is true.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import com.jalvetec.framework.utils.ViewUtils

abstract class SideCircleDrawable : IconDrawable() {

    private val paint: Paint by lazy {
        Paint().apply {
            color = Color.parseColor("#ffffff")
            strokeWidth = 3f
            isAntiAlias = true
            isDither = true
            style = Paint.Style.FILL
            setShadowLayer(3f, 0f, 1f, Color.GRAY)
        }
    }

    /**
     * Circle radius in pixels, converted once from 5dp.
     */
    val radius = ViewUtils.dip2px(5f)

    override fun isTouchIn(x: Float, y: Float, info: ControllerInfo): Boolean {
        return info.isEnableLandscapeOrPortraitOrientationScaling && super.isTouchIn(x, y, info)
    }

    abstract fun getCenterPoint(info: ControllerInfo): PointF

    fun onDraw(canvas: Canvas, info: ControllerInfo) {
        if (info.isEnableLandscapeOrPortraitOrientationScaling) {
            val point = getCenterPoint(info)
            canvas.drawCircle(point.x, point.y, radius.toFloat(), paint)
        }
    }

    override fun createTempIconMatrix(info: ControllerInfo): Matrix {
        val point = getCenterPoint(info)
        val matrix = Matrix()
        // Uses iconWidth for both offsets, so the icon area is a square centered on the point; the
        // rotation is then applied about that point.
        matrix.postTranslate(point.x - iconWidth / 2, point.y - iconWidth / 2)
        matrix.postRotate(info.rotate, point.x, point.y)
        return matrix
    }
}
