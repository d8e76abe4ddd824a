/*
 * Draws a 40dp icon at the frame centre and rotates it with the frame. The pressed image shows
 * only while the frame is touched and the last hit test landed on this icon.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.framework.utils.ViewUtils

class EditPhotoFrameDrawable(context: Context, normalResId: Int, pressedResId: Int) :
    BaseIconDrawable(
        context,
        normalResId,
        pressedResId
    ) {

    var normalId = normalResId
    var pressedId = pressedResId
    val tempMatrix = Matrix()

    /**
     * This overrides the 30dp default from IconDrawable. iconRectF is rebuilt because hit tests
     * use it.
     */
    init {
        iconWidth = ViewUtils.dip2px(40f)
        iconRectF = RectF(0f, 0f, iconWidth.toFloat(), iconWidth.toFloat())
    }

    /**
     * One Matrix is reused, so the next call overwrites the returned object.
     */
    override fun createTempIconMatrix(info: ControllerInfo): Matrix {
        tempMatrix.reset()
        // The midpoint of top-left (0,1) and bottom-right (6,7) is the frame centre. For example,
        // (0,0) and (100,60) give (50,30).
        val tempX = (info.vertexs[6] + info.vertexs[0]) / 2
        val tempY = (info.vertexs[7] + info.vertexs[1]) / 2
        tempMatrix.postTranslate(tempX - iconWidth / 2, tempY - iconWidth / 2)
        tempMatrix.postRotate(info.rotate, tempX, tempY)
        return tempMatrix
    }

    override fun getResId(info: ControllerInfo): Int {
        return if (info.isTouching && isTouchIn) pressedId else normalId
    }

}
