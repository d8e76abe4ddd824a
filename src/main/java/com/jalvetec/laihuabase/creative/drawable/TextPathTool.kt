/*
 * Draws the inherited pointList segments against currentTime and records the stroke tip in pointF,
 * which updatePoint copies out after onDraw.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.PointF
import android.text.Layout

/**
 * Write-in effect for text: each line is stroked from left to right in turn, and the stroke tip is
 * where the hand follows.
 */
class TextPathTool(textLayout: Layout) : TextTool(textLayout) {

    override fun onDraw(canvas: Canvas) {
        // Lines that have not started yet are skipped. After the loop, pointF holds the tip of the
        // last started line in list order; it is left untouched if no line has started.
        for (line in pointList) {
            if (currentTime in line.startTime..line.endTime) {
                // t is the elapsed fraction of the line's time: startTime 1000, endTime 2000 and
                // currentTime 1500 give t 0.5, so x sits halfway along the line.
                val t = (currentTime - line.startTime) * 1f / (line.endTime - line.startTime)
                val x = line.startPointF.x + (line.endPointF.x - line.startPointF.x) * t
                canvas.drawLine(line.startPointF.x, line.startPointF.y, x, line.endPointF.y, line.paint)
                pointF.set(x, line.endPointF.y)
            } else if (currentTime > line.endTime) {
                canvas.drawLine(line.startPointF.x, line.startPointF.y, line.endPointF.x, line.endPointF.y, line.paint)
                pointF.set(line.endPointF)
            }
        }
    }

    /**
     * Copies into the caller's PointF instead of handing out pointF, so later draws do not change
     * the caller's value.
     */
    fun updatePoint(point: PointF) {
        point.set(pointF)
    }
}
