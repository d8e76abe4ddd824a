/*
 * Base for controller icons. It holds a 30dp square rectangle and hit-tests a touch point against
 * it after mapping through the subclass's matrix.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils

abstract class IconDrawable {
    var iconRectF: RectF
    var iconWidth: Int
    var isTouchIn: Boolean = false

    init {
        iconWidth = ViewUtils.dip2px(30f)
        iconRectF = RectF(0f, 0f, iconWidth.toFloat(), iconWidth.toFloat())
    }

    abstract fun createTempIconMatrix(info: ControllerInfo): Matrix

    /**
     * The result is also stored in isTouchIn, which some getResId overrides read. Call this before
     * drawing to get the pressed image.
     */
    open fun isTouchIn(x: Float, y: Float, info: ControllerInfo): Boolean {
        isTouchIn = MatrixUtils.isInRectByMatrixOfPoint(
            createTempIconMatrix(info),
            iconRectF, x, y
        )
        return isTouchIn
    }

}
