/*
 * Draws a still image sprite from its locally cached file, fetched through LhBitmapManager at the
 * view box size. While a write enter animation runs, it routes drawing through the wipe tool the
 * same way the GIF drawable does.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.Sprite

class ImageDrawable(private val model: Sprite) : BaseDrawable(model), SpriteRenderer.HandDraw {

    private var wipeTool = WipeTool(model)

    /**
     * Lazy, so a sprite that is not an ImageSprite fails on first draw rather than at
     * construction.
     */
    private val filePath: String by lazy {
        if (model !is ImageSprite) {
            throw RuntimeException("Sprite Type Error")
        }
        CacheMgr.getFileLocalFilePath(model.url)
    }

    private val viewBox = sprite.localData.viewbox

    private val width: Float = viewBox.width()

    private val height: Float = viewBox.height()

    private var bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        if (wipeTool.isWriteEnterAnim(progress, renderType)) {
            wipeTool.progress = progress
            wipeTool.drawWipeEffect(canvas) {
                drawImage(it)
            }
        } else {
            drawImage(canvas)
        }
    }

    private fun drawImage(canvas: Canvas) {
        // Fetched on every draw; when no bitmap comes back, the frame is skipped.
        val bitmap = LhBitmapManager.getBitmap(filePath, width.toInt(), height.toInt())
        if (bitmap != null) {
            bitmapPaint.alpha = alpha
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
        }
    }

    /**
     * False once progress reaches 1; otherwise true only for the Enter pass of a sprite whose
     * enter effect is the write type.
     */
    private fun isWriteEnterAnim(renderType: SpriteRenderer.RenderType): Boolean {
        if (progress == 1f){
            return false
        }
        return renderType == SpriteRenderer.RenderType.Enter
            && sprite.enterEffect != null
            && sprite.enterEffect!!.type == ValueOf.ElementsAniType.write
    }

    override fun updatePoint(point: PointF) {

        if (progress < 1) {
            wipeTool.updatePoint(point)
        } else {
            // After the animation the hand point rests at the view box centre.
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }

}
