/*
 * Fills a view box with parallel 45-degree lines that form a scratch pattern, then renders the
 * progress reached through the parent's length into a bitmap. createPaths builds the lines in
 * zigzag order and registers each one with addPath, so their lengths add up to one stroke. makeSrc
 * paints every path before index whole, with the partial mPath on top, all in the red stroke
 * paint.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.jalvetec.laihuabase.svg.SvgPath
import kotlin.math.sqrt

abstract class CreativeScratchBaseView : CreativePathView {

    companion object {
        protected val DEFAULT_PAINT_STROKE = 20f
    }

    protected var mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    override var mPath: Path = Path()
    protected lateinit var maskPaint: Paint

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun init() {
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The stroke is 23 wide, while neighbouring lines lie 20 apart measured square to them, so
        // adjacent strokes overlap.
        mPaint.strokeWidth = DEFAULT_PAINT_STROKE + 3f
        mPaint.color = Color.RED
        mPaint.alpha = 255// 设置透明度
        mPaint.style = Paint.Style.STROKE

        maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        maskPaint.isFilterBitmap = false
    }


    open fun createPaths(viewBox: RectF?) {
        // Zero makes the length setter return early; the local length declared below shadows this
        // property.
        length = 0f
        mPaths.clear()
        if (viewBox == null) {
            return
        }
        //折线的距离
        val width = DEFAULT_PAINT_STROKE
        /**
         * w 连续折线的中心线距离
         */
        val w: Float = sqrt(width * width / 2)
        /**
         * 斜线的长度
         */
        val length = sqrt(DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE * 2f)
        /*扩大矩形的范围后，线不看超出矩形的范围*/
        val rectF =
            RectF(viewBox.left - w, viewBox.top - w, viewBox.right + w, viewBox.bottom + w)
        var i = 1
        do {
            val p0 = floatArrayOf(0f, 0f)
            val p1 = floatArrayOf(0f, 0f)
            // Steps of about 28.28 along the top and then down the right edge give p0; steps down
            // the left and then along the bottom give p1. Example with a 100 by 50 box, as offsets
            // from its top left: i=1 joins (28.28, 0) to (0, 28.28), and i=2 joins (56.57, 0) to
            // (6.57, 50).
            if (i * length > rectF.width()) {
                p0[0] = rectF.right
                p0[1] = rectF.top + i * length - rectF.width()
            } else {
                p0[0] = rectF.left + i * length
                p0[1] = rectF.top
            }
            if (i * length > rectF.height()) {
                p1[0] = rectF.left + i * length - rectF.height()
                p1[1] = rectF.bottom
            } else {
                p1[0] = rectF.left
                p1[1] = rectF.top + i * length
            }

            val creatPath = Path()
            // Alternating the direction makes each line start on the side where the previous one
            // ended.
            if (i % 2 == 0) {
                creatPath.moveTo(p1[0], p1[1])
                creatPath.lineTo(p0[0], p0[1])
            } else {
                creatPath.moveTo(p0[0], p0[1])
                creatPath.lineTo(p1[0], p1[1])
            }
            addPath(SvgPath(creatPath, mPaint, null))
            i++
        } while (!((i - 1) * length > rectF.height() + rectF.width()))
    }


    fun makeSrc(w: Int, h: Int): Bitmap {
        // Bitmap.createBitmap rejects a zero or negative size, so a 1 by 1 bitmap is returned
        // instead.
        if (w <= 0 || h <= 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(mBitmap)
        // With index at -1 or 0, this loop draws nothing.
        for (i in index - 1 downTo 0) {
            val svgPath = mPaths[i]
            mCanvas.drawPath(svgPath.path, mPaint)
        }
        mCanvas.drawPath(mPath, mPaint)
        return mBitmap
    }
}
