package com.jalvetec.smartoon.ui.share.record

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/**
 * A seek bar drawn as a row of frequency bars: the played part in the accent colour, the rest grey.
 * Dragging it moves the progress and tells the listener.
 */
class FrequencySeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface OnProgressChangeListener {
        fun onProgressChange(progress: Int, max: Int)
        fun onChangeStart()
        fun onChangeStop()
    }

    var progress = 0
        private set
    private var maxProgress = 100
    private var listener: OnProgressChangeListener? = null

    private val barWidth = 2 * resources.displayMetrics.density
    private val barSpace = 2 * resources.displayMetrics.density
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D20000") }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CCCCCC") }

    fun setOnProgressChangeListener(listener: OnProgressChangeListener) {
        this.listener = listener
    }

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, maxProgress)
        invalidate()
    }

    fun setMaxProgress(max: Int) {
        maxProgress = if (max > 0) max else 1
        progress = progress.coerceIn(0, maxProgress)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = ((width + barSpace) / (barWidth + barSpace)).toInt()
        if (count <= 0) return
        val playedX = width * progress.toFloat() / maxProgress
        val centerY = height / 2f
        for (i in 0 until count) {
            val left = i * (barWidth + barSpace)
            // Bar heights follow a fixed wave so the bar looks like a spectrum.
            val h = height * (0.2f + 0.8f * abs(sin(i * 0.5) * sin(i * 0.13)).toFloat())
            canvas.drawRect(left, centerY - h / 2, left + barWidth, centerY + h / 2, if (left < playedX) playedPaint else restPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || width == 0) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onChangeStart()
                moveTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                moveTo(event.x)
                listener?.onChangeStop()
            }
        }
        return true
    }

    private fun moveTo(x: Float) {
        setProgress((x.coerceIn(0f, width.toFloat()) / width * maxProgress).toInt())
        listener?.onProgressChange(progress, maxProgress)
    }
}
