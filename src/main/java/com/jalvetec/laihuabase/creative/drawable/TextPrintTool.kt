/*
 * Animates a typewriter-style reveal: for each layout line whose time slot has started, it draws a
 * stroke that grows only as far as the characters revealed so far, and it tracks the stroke's tip
 * in pointF. It relies on TextTool for the per-line time slots and the current time.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.text.Layout
import android.text.TextPaint
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.model.Font

class TextPrintTool(textLayout: Layout, val font: Font, val text: String) :
    TextTool(textLayout) {

    private val textPaint: TextPaint = TextPaint().apply {
        color = parseColor(font.color)
        textSize = font.fontSize
    }

    /**
     * Lines are visited in order, so pointF ends at the tip of the line being revealed, or at the
     * end of the last finished one. Lines not yet reached are skipped. Non-empty lines always span
     * at least one character, so endTime exceeds startTime and the division is safe.
     */
    override fun onDraw(canvas: Canvas) {
        for (index in 0 until pointList.size) {
            val curPoint = pointList[index]
            if (currentTime in curPoint.startTime..curPoint.endTime) {
                val normalTime = (currentTime - curPoint.startTime) * 1f / (curPoint.endTime - curPoint.startTime)
                //找出正在绘制的index
                val curIndex = (normalTime * (curPoint.end - curPoint.start)).toInt()
                val textStr = text.substring(curPoint.start, curPoint.start + curIndex)
                val width = textPaint.measureText(textStr)
                val height = (curPoint.endPointF.y - curPoint.startPointF.y) * normalTime + curPoint.startPointF.y
                // The stroke ends the measured width of the revealed characters past the line's
                // start, so the red band grows in step with the text.
                canvas.drawLine(curPoint.startPointF.x, curPoint.startPointF.y, curPoint.startPointF.x + width, height, curPoint.paint)
                pointF.x = curPoint.startPointF.x + width
                pointF.y = height
            } else if (currentTime > curPoint.endTime) {
                canvas.drawLine(curPoint.startPointF.x,
                    curPoint.startPointF.y,
                    curPoint.endPointF.x,
                    curPoint.endPointF.y,
                    curPoint.paint)
                pointF.x = curPoint.endPointF.x
                pointF.y = curPoint.endPointF.y
            }
        }
    }
}
