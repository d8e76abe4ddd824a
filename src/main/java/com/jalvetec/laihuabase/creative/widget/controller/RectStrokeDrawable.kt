/*
 * Outlines the frame by drawing its four edges between the corner points in ControllerInfo. It
 * uses a white, 3-wide, anti-aliased stroke with a gray shadow.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class RectStrokeDrawable {
    /**
     * Built on first use and reused by every later draw.
     */
    private val paint: Paint by lazy {
        Paint().apply {
            color = Color.parseColor("#ffffff")
            strokeWidth = 3f
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            setShadowLayer(3f, 0f, 1f, Color.GRAY )
        }
    }

    /**
     * Each edge is drawn as its own line, so a rotated frame needs no canvas transform.
     */
    fun onDraw(canvas: Canvas, info: ControllerInfo) {
        val vertexs = info.vertexs
        //左上 ---》右上
        canvas.drawLine(vertexs[0], vertexs[1], vertexs[2], vertexs[3], paint)
        // 左上---》 左下
        canvas.drawLine(vertexs[0], vertexs[1], vertexs[4], vertexs[5], paint)
        // 右上→右下
        canvas.drawLine(vertexs[2], vertexs[3], vertexs[6], vertexs[7], paint)
        // 左下 → 右下
        canvas.drawLine(vertexs[4], vertexs[5], vertexs[6], vertexs[7], paint)
    }
}
