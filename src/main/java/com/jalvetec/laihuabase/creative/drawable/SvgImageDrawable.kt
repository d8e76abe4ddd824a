/*
 * Shows a sprite's prerendered SVG bitmap and, during a write-type enter effect, reveals it only
 * where traced strokes have reached. Paths are registered with the inherited path state, and their
 * lengths summed, only when the bitmap is valid. In the animated case the bitmap goes into one
 * layer, and strokes are drawn into a second layer composited with DST_IN, so the bitmap survives
 * only under stroked pixels. Before drawing, the strokes are mapped from SVG viewport coordinates
 * into the bitmap's viewbox.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DrawFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import kotlin.math.min

class SvgImageDrawable(sprite: Sprite) : PathDrawable(sprite) {

    private var svgBitmap: Bitmap? = null
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var svgMatrix: Matrix? = null
    private val mMakeSrcPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var allPathLength = 0f
    //svg mask模型
    private val mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    init {
        initPaint()
        svgBitmap = sprite.localData.svgBitmap
        initPath()
    }

    private fun initPaint() {
        mMakeSrcPaint.strokeWidth = DEFAULT_PAINT_STROKE + 3
        mMakeSrcPaint.alpha = 255
        mMakeSrcPaint.style = Paint.Style.STROKE
        maskPaint.isFilterBitmap = false
    }

    private fun initPath() {
        sprite.localData.paths.forEach { path ->
            if (ImageUtils.isValidateBitmap(svgBitmap)) {
                addPath(path)
                allPathLength += path.length
            }
        }
    }


    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        canvas.drawFilter = DrawFilter()
        val needEnterAni =  sprite.enterEffect != null
            && sprite.enterEffect?.type == ValueOf.ElementsAniType.write
            && progress != 1f
        if(!needEnterAni){
            // Without the animation the bitmap is drawn unscaled at the origin, and a null bitmap
            // draws nothing.
            svgBitmap?.run {
                canvas.drawBitmap(this, 0f, 0f, null)
            }
            return
        }
        svgBitmap?.let {
            // The outer layer, bounded to the bitmap size, holds the bitmap, and
            // restoreToCount(count) composites the masked result onto the canvas.
            val count = canvas.saveLayer(0f, 0f, it.width.toFloat(), it.height.toFloat(),
                    null, Canvas.ALL_SAVE_FLAG)
            val allPathLength = allPathLength
            setLength(allPathLength * progress)
            canvas.drawBitmap(it, 0f, 0f, null)
            maskPaint.xfermode = mMaskXfermode
            // This layer is restored through maskPaint's DST_IN, so the outer layer keeps its
            // pixels only where the strokes drawn here have coverage.
            val c = canvas.saveLayer(0f, 0f, it.width.toFloat(), it.height.toFloat(),
                    maskPaint, Canvas.ALL_SAVE_FLAG)
            drawSvgPath(canvas)
            canvas.restoreToCount(c)
            // The xfermode is cleared after the inner restore so later uses of maskPaint do not
            // carry DST_IN.
            maskPaint.xfermode = null
            canvas.restoreToCount(count)
        }

    }

    @SuppressLint("WrongConstant")
    private fun drawSvgPath(c: Canvas) {
        c.save()
        c.drawColor(Color.TRANSPARENT)
        val bitmapRect = sprite.localData.viewbox
        val svgPortRect = sprite.localData.svgViewPort
        //分为两步操作：
        // 1、将svg超出范围的部分移出
        c.translate(-svgPortRect.left, -svgPortRect.top)
        // 2、将svg从角落缩放到预期宽高
        val scale = min(1.0f * bitmapRect.width() / svgPortRect.width(), 1.0f * bitmapRect.height() / svgPortRect.height())
        c.scale(scale, scale)
        for (i in index - 1 downTo 0) {
            val path = mPaths[i]
            // Stroke alpha is forced to 255 so the mask is fully opaque wherever a stroke lands,
            // revealing the bitmap at full strength whatever the paint's alpha was.
            path.strokePaint?.alpha = 255
            path.strokePaint?.apply {
                c.drawPath(path.path, this)
            }
        }
        // Without paths, mPaths.size is zero and this modulo would throw, so this branch runs
        // only when at least one path exists.
        if (mPaths.size > 0) mPaths[index % mPaths.size].strokePaint?.run {
            alpha = 255
            c.drawPath(mPath, this)
        }
        c.restore()
    }
}
