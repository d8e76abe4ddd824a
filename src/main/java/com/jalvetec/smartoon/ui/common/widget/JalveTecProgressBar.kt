/*
 * Draws a rounded horizontal progress bar: a white track inset by the corner radius and a blue
 * fill whose length scales with progress. onMeasure defaults to 360dp wide and one diameter high,
 * onSizeChanged fits the stroke to the height, and each progress change triggers a redraw.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import com.jalvetec.framework.utils.function.dip2px

class JalveTecProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var halfHeight = 0f
    private val backgroundPaint: Paint by lazy { getPaint(0xffffffff.toInt()) }
    private val progressPaint: Paint by lazy {
        getPaint(0xff5287ff.toInt()).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    }
    private val radius: Float by lazy { dip2px(5f).toFloat()}

    /**
     * Treated as a fraction: the fill ends at (width - radius) * progress, so 1 meets the track's
     * end. Nothing clamps it, so values above 1 extend past that end.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The stroke is as thick as the view, and the round caps add half the height at each end.
        // At the default height 2 * radius, the track therefore spans from 0 to width.
        backgroundPaint.strokeWidth = h.toFloat()
        progressPaint.strokeWidth = h.toFloat()
        halfHeight = h.toFloat() / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = dip2px(360f)
        val h = radius.times(2).toInt()
        val measuredWidth = View.resolveSize(w, widthMeasureSpec)
        val measuredHeight = View.resolveSize(h, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawLine(radius, halfHeight, width.toFloat() - radius,
            halfHeight, backgroundPaint)
        // Starts at x = 0, not at radius. For example, width 300, radius 15 and progress 0.5 end
        // the fill at 142.5.
        canvas.drawLine(0f, halfHeight, (width.toFloat() - radius).times(progress),
            halfHeight, progressPaint)

    }

    private fun getPaint(color: Int): Paint {
        return Paint().apply {
            this.color = color
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }
}
