/*
 * Draws one string centred in the view and scales it so it nearly fills the view's bounds. The
 * setters store the text or colour and then invalidate. onDraw measures the string at a base size,
 * works out a scale from the width and height ratios, and lays the text out with a centre-aligned
 * StaticLayout. It then shifts that layout down so it sits in the vertical middle.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.orhanobut.logger.Logger

class AutoFullTextView @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = -1) : View(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Size in pixels at which the text is first measured; the drawn size is this value times
         * the fit scale and 0.9.
         */
        private const val DEFAULT_TEXT_SIZE = 25
    }

    private var text: String? = null
    private var textPaint: TextPaint
    private var color = 0
    /**
     * Bounds buffer that getTextBounds fills on each draw, so onDraw allocates no new Rect.
     */
    private var rect = Rect()
    private fun init() {

    }


    init {
        init()
        this.textPaint = TextPaint()
    }

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!TextUtils.isEmpty(text)) {
            val width = getWidth()
            val height = getHeight()
            textPaint.color = color
            textPaint.textSize = DEFAULT_TEXT_SIZE.toFloat()
            textPaint.getTextBounds(text, 0, text!!.length, rect)
            Logger.d("width = %d", rect.width())
            Logger.d("height = %d", rect.height())
            // Scale the text size so the text fills the view
            val widthR = 1 * width / rect.width().toFloat()
            val heightR = 1 * height / rect.height().toFloat()
            val scale = if (widthR >= 1 && heightR >= 1) Math.min(widthR, heightR) else Math.min(widthR, heightR)
            // Example: in a 200x100 view with text bounds of 100x20 at size 25, widthR is 2 and
            // heightR is 5. The smaller ratio, 2, keeps the text inside both dimensions, so the
            // final size is 25 * 2 * 0.9 = 45, and the 0.9 leaves a small margin.
            textPaint.textSize = DEFAULT_TEXT_SIZE * scale * 0.9f

            // Wraps at the view width; the layout's full height, not the glyph bounds, is what
            // gets centred below.
            val measure = StaticLayout(text, this.textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true)
            val measureHeight = measure.height
            // save and restore keep the vertical translation limited to this layout's drawing.
            canvas.save()
            canvas.translate(0f, ((height - measureHeight) / 2).toFloat())
            measure.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Parses a colour string with Color.parseColor; if parsing throws, the exception is swallowed
     * and the previous colour stays.
     */
    fun setFontColor(fontColor: String) {
        try {
            setTextColor(Color.parseColor(fontColor))
        } catch (e: Exception) {
        }
    }
}
