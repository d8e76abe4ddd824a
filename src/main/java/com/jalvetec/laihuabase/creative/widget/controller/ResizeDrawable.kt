/*
 * Draws a handle centred on the bottom-right corner (6,7) and rotates it with the frame. The
 * pressed image shows only while touching and when the last hit test hit it.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Matrix

class ResizeDrawable(context: Context, normalResId: Int, pressedResId: Int) :
    BaseIconDrawable(
        context,
        normalResId,
        pressedResId
    ) {
    var normalId: Int
    var pressedId: Int
    val tempMatrix = Matrix()


    init {
        normalId = normalResId
        pressedId = pressedResId
    }

    /**
     * One Matrix is reused and overwritten on each call. For example, corner (200,150) with
     * iconWidth 60 translates to (170,120) before rotating about the corner.
     */
    override fun createTempIconMatrix(info: ControllerInfo): Matrix {
        tempMatrix.reset()
        val tempX = info.vertexs[6]
        val tempY = info.vertexs[7]
        tempMatrix.postTranslate(tempX - iconWidth / 2, tempY - iconWidth / 2)
        tempMatrix.postRotate(info.rotate, tempX, tempY)
        return tempMatrix
    }

    override fun getResId(info: ControllerInfo): Int {
        return if (info.isTouching && isTouchIn) pressedId else normalId
    }


}
