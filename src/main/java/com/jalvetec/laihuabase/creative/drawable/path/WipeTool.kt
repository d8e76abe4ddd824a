/*
 * Masks a sprite's image with a wipe path so only the part the path has covered shows.
 * drawWipeEffect draws the image into one offscreen layer, then draws WipePath's stroke into a
 * second layer that merges back with DST_IN. updatePoint feeds points to that same planner, and
 * progress picks how much of the path is drawn.
 */
package com.jalvetec.laihuabase.creative.drawable.path

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Xfermode

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

class WipeTool(val model: Sprite) : SpriteRenderer.HandDraw {

    private val pathPlanner = WipePath(model)
    private val viewBox: RectF = model.localData.viewbox
    private var mMaskXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var progress = 1f

    init {
        maskPaint.isFilterBitmap = false
    }

    fun drawWipeEffect(canvas: Canvas, drawImage: ((Canvas) -> Unit)?) {
        // Both layers span the viewbox size from the origin, so drawing outside that box is
        // dropped.
        val sc = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), null)
        drawImage?.invoke(canvas)
        maskPaint.xfermode = mMaskXfermode
        val sc2 = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), maskPaint)
        pathPlanner.drawPath(canvas, progress)
        canvas.restoreToCount(sc2)
        // Cleared so the shared paint does not keep DST_IN after this call.
        maskPaint.xfermode = null
        canvas.restoreToCount(sc)
    }

    override fun updatePoint(point: PointF) {
        pathPlanner.updatePoint(point)
    }

    fun isWriteEnterAnim(progress: Float, renderType: SpriteRenderer.RenderType): Boolean {
        return progress != 1.0f && renderType == SpriteRenderer.RenderType.Enter && model.enterEffect != null && model.enterEffect!!.type == ValueOf.ElementsAniType.write
    }
}
