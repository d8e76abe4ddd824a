package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 旋转刻度尺：左右拖动改变角度（-180 到 180 度），中间的竖线指示当前角度
 */
class RotateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    interface OnRotatingListener {
        fun onStartRotate()
        fun onRotating(rotate: Int, dRotate: Float)
        fun onStopRotate()
    }

    var currentRotate = 0f

    private var listener: OnRotatingListener? = null
    private var lastX = 0f
    private val density = resources.displayMetrics.density
    /** 每度的刻度间距 */
    private val degreeWidth = density * 4
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density }

    fun setOnRotatingListener(listener: OnRotatingListener) {
        this.listener = listener
    }

    fun reset() {
        val dRotate = -currentRotate
        currentRotate = 0f
        listener?.onRotating(0, dRotate)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                listener?.onStartRotate()
            }
            MotionEvent.ACTION_MOVE -> {
                val rotate = (currentRotate - (event.x - lastX) / degreeWidth).coerceIn(-180f, 180f)
                val dRotate = rotate - currentRotate
                lastX = event.x
                if (dRotate != 0f) {
                    currentRotate = rotate
                    listener?.onRotating(Math.round(currentRotate), dRotate)
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onStopRotate()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        paint.color = Color.GRAY
        var degree = Math.ceil((currentRotate - centerX / degreeWidth).toDouble()).toInt()
        while (true) {
            val x = centerX + (degree - currentRotate) * degreeWidth
            if (x > width) break
            val lineHeight = if (degree % 10 == 0) height / 2f else height / 4f
            canvas.drawLine(x, (height - lineHeight) / 2, x, (height + lineHeight) / 2, paint)
            degree++
        }
        paint.color = Color.WHITE
        canvas.drawLine(centerX, 0f, centerX, height.toFloat(), paint)
    }
}
