/*
 * Scales a sprite about the point getPointByMatrix returns for half the viewbox's width and
 * height, growing from 0 with an overshoot for zoomIn and shrinking to 0 after a brief swell for
 * zoomOut.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF

import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.zoomIn
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.zoomOut
import com.jalvetec.laihuabase.model.Sprite
import com.orhanobut.logger.Logger

class ZoomTransform(sprite: Sprite, animType: String) : Transform(sprite, animType) {
    private val bounds = RectF()
    private val ZoomTransformType = arrayOf(zoomIn, zoomOut)
    private val originMatrix = sprite.localData.matrix
    private val viewBox:RectF = sprite.localData.viewbox
    private val tension: Int

    init {
        require(animType in ZoomTransformType) { "Unknown type $animType" }
        originMatrix.mapRect(bounds, viewBox)
        tension = 2
    }

    override fun transform(progress: Float) {
        tempMatrix.reset()
        tempMatrix.set(originMatrix)
        val pointByMatrix = MatrixUtils.getPointByMatrix(originMatrix, (viewBox.width() / 2), (viewBox.height() / 2))
        if (animType == zoomIn) {
            val scale = getOvershootInterpolator(progress)
            // postScale applies after the sprite matrix, in scene coordinates, so the pivot must
            // be the mapped point.
            tempMatrix.postScale(scale, scale, pointByMatrix.x, pointByMatrix.y)
        } else if (animType == zoomOut) {
            val scale = getAnticipateInterpolator(progress)
            Logger.d("scale = $scale")
            tempMatrix.postScale(scale, scale, pointByMatrix.x, pointByMatrix.y)
        }
    }

    /**
     * With tension 2 this is (t-1)²(3(t-1)+2)+1: 0 at t=0, 1.125 at 0.5, 1 at 1.
     */
    private fun getOvershootInterpolator(time: Float): Float {
        return (time - 1.0f) * (time - 1.0f) * ((tension + 1) * (time - 1.0f) + tension.toFloat()) + 1.0f
    }

    /**
     * 1 - t²(3t-2): 1 at t=0, 1.125 at 0.5, 0 at 1.
     */
    private fun getAnticipateInterpolator(time: Float): Float {
        return 1.0f - time * time * ((tension + 1) * time - tension)
    }
}
