/*
 * Reveals a bitmap, or content a subclass supplies, along the scribble strokes during a write
 * enter animation. The content is drawn into one layer, and the strokes up to progress are drawn
 * into a second layer composited with DST_IN, so only content under the strokes survives.
 * Otherwise the content is drawn directly. The strokes are built once at construction.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Xfermode
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

abstract class ScratchDrawable(sprite: Sprite) : PathDrawable(sprite){

    private var bitmap: Bitmap? = null
    private var totalLength = 0f
    private var mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private var maskPaint: Paint
    private var bitmapPaint: Paint

    private val  viewBox: RectF = sprite.localData.viewbox

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    init {
        maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        initPaint()
        refreshPath()
    }

    private fun initPaint() {
        // Neighbouring lines sit 20 apart, so 23-wide strokes overlap by 3 and leave no gaps.
        mPaint.strokeWidth = DEFAULT_PAINT_STROKE + 3.toFloat()
        mPaint.alpha = 255
        mPaint.style = Paint.Style.STROKE
        maskPaint.isFilterBitmap = false
    }

    private fun refreshPath() {
        createPaths(sprite.localData.viewbox)
        totalLength = mPathLength
    }

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        // Without content nothing is drawn, even during the animation.
        if(hasContent()) {
            if (progress == 1f || renderType != SpriteRenderer.RenderType.Enter
                || (sprite.enterEffect == null || sprite.enterEffect!!.type != ValueOf.ElementsAniType.write)){
                drawContent(canvas)
            } else {
                val sc = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), null)
                // 绘制内容
                setLength((totalLength * progress))
                drawContent(canvas)
                //绘制路径
                maskPaint.xfermode = mMaskXfermode
                val sc2 = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), maskPaint)
                drawPath(canvas)
                canvas.restoreToCount(sc2)
                maskPaint.xfermode = null
                canvas.restoreToCount(sc)
            }
        }
    }

    open fun drawContent(canvas: Canvas) {
        bitmap?.let {
            bitmapPaint.alpha = alpha
            canvas.drawBitmap(it, 0f, 0f, bitmapPaint)
        }
    }

    open fun hasContent(): Boolean = bitmap != null

    private fun drawPath(c: Canvas) {
        c.drawColor(Color.TRANSPARENT)
        // Earlier strokes are drawn whole, then the partial one; with index 0 or -1 only mPath is
        // drawn.
        var i = index - 1
        while (i >= 0) {
            c.drawPath(mPaths[i].path, mPaint)
            i--
        }
        c.drawPath(mPath, mPaint)
    }
}
