/*
 * Draws a square icon bitmap, iconWidth on each side, placed by the subclass's
 * createTempIconMatrix. It picks either a normal or a pressed drawable resource.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Canvas
import com.jalvetec.laihuabase.creative.base.LhBitmapManager

abstract class BaseIconDrawable(
    val context: Context,
    private val normalResId: Int,
    private val pressedResId: Int
) :
    IconDrawable() {

    /**
     * 是否选中，选中时显示按下状态的图标
     */
    var isSelected = false

    fun onDraw(canvas: Canvas, controllerInfo: ControllerInfo) {
        val resId = getResId(controllerInfo)
        canvas.drawBitmap(
            LhBitmapManager.getBitmap(context, resId, iconWidth, iconWidth),
            createTempIconMatrix(controllerInfo),
            null
        )
    }

    /**
     * By default the pressed image follows isSelected. Subclasses override this to base it on
     * touch state instead.
     */
    open fun getResId(info: ControllerInfo): Int {
        return if (isSelected) pressedResId else normalResId
    }


}
