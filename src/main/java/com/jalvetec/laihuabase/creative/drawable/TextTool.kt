/*
 * Holds the shared timeline for reveal animations of a text layout. On construction it splits the
 * layout's non-empty lines into consecutive time slots of 100 per character. Setting progress then
 * maps it to currentTime for a subclass's onDraw. draw undoes the matrix scale and calls onDraw,
 * which draws strokes in layout coordinates and records the pen position in pointF.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.text.Layout

abstract class TextTool(private val textLayout: Layout) {
    protected val pointList = arrayListOf<LineText>()
    protected val pointF = PointF()
    var totalTime: Int = 0
        private set
    protected var currentTime: Int = 0
    /**
     * Maps progress into the timeline: totalTime 1200 at progress 0.5 gives currentTime 600.
     */
    var progress = 1f
        set(value) {
            field = value
            currentTime = Math.round(totalTime * value)
        }

    var scaleX = 1f
        set(value) {
            field = value
            linePaint.strokeWidth = textLayout.paint.textSize
        }

    var scaleY = 1f
        set(value) {
            field = value
            linePaint.strokeWidth = textLayout.paint.textSize
        }

    private val linePaint: Paint by lazy {
        Paint().apply {
            color = 0xffff0000.toInt()// Color.RED
            style = Paint.Style.STROKE
            strokeWidth = textLayout.paint.textSize
        }
    }

    init {
        initPath()
    }


    /**
     * Each line's slot starts where the previous one ended, so the slots tile 0..totalTime with no
     * gaps. Empty lines get no slot and take no time. Strokes run horizontally through the
     * vertical middle of each line.
     */
    private fun initPath() {
        pointList.clear()
        for (index in 0 until textLayout.lineCount) {
            if (!textLayout.isEmptyLine(index)) {
                val startPointF = PointF(textLayout.getLineLeft(index), textLayout.lineMid(index))
                val endPointF = PointF(textLayout.getLineRight(index), textLayout.lineMid(index))
                val start = textLayout.getLineStart(index)
                val end = textLayout.getLineEnd(index)
                val startTime = totalTime
                // The count includes a line's trailing newline or space, so "abc\n" takes 400.
                totalTime += ((end - start).toLong() * CHAR_TIME).toInt()
                val endTime = totalTime
                val lineText = LineText(start, end, startPointF, endPointF, startTime, endTime, linePaint)
                pointList.add(lineText)
            }
        }
    }

    public fun draw(canvas: Canvas) {
        if (pointList.isEmpty())
            return
        canvas.save()
        canvas.scale(1f / scaleX, 1f / scaleY)
        onDraw(canvas)
        // At progress 0, nothing has started yet, so the pen waits at the first line's start.
        if (progress == 0f && pointList.isNotEmpty()) {
            pointF.x = pointList[0].startPointF.x
            pointF.y = pointList[0].startPointF.y
        }
        canvas.restore()
    }

    abstract fun onDraw(canvas: Canvas)

    class LineText(
        var start: Int,
        var end: Int,
        var startPointF: PointF,
        var endPointF: PointF,
        val startTime: Int,
        val endTime: Int,
        val paint: Paint
    )

    private fun Layout.lineMid(line: Int): Float {
        return (getLineTop(line) + getLineBottom(line)) / 2f
    }

    /**
     * A line is empty when it starts at or past the end of the text, or begins with a newline.
     */
    private fun Layout.isEmptyLine(line: Int) = text.length <= getLineStart(line) || text[getLineStart(line)] == '\n'

    protected companion object {
        const val CHAR_TIME = 100
    }

}
