/*
 * Lays action buttons in a row above or below the frame, each in the slot given by its index, and
 * rotates the row with the frame. When showReplaceBtn is false, every slot shifts left by one.
 * setIconSeleted sets the flag that BaseIconDrawable uses to pick the pressed image.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Matrix
import android.view.Gravity

abstract class HandlerDrawable(
    context: Context,
    normalResId: Int,
    pressedResId: Int,
    var index: Int
) :
    BaseIconDrawable(context, normalResId, pressedResId) {

    //将图片画出来，当图片在顶部或底部时会有不同的显示
    override fun createTempIconMatrix(controllerInfo: ControllerInfo): Matrix {
        //显示在顶部
        return if (controllerInfo.gravity == Gravity.TOP) getTopDrawableMatrix(
            controllerInfo,
            // 不显示替换按钮时图标排序-1，位置靠前
            if (controllerInfo.showReplaceBtn) index else index - 1
        )
        //显示在底部
        else getBottomDrawableMatrix(
            controllerInfo,
            if (controllerInfo.showReplaceBtn) index else index - 1
        )
    }

    /**
     * 按钮在左上顶点上方从左往右依次排列，随旋转角度绕左上顶点旋转
     *
     * @param position 按钮的排列序号
     * @return
     */
    private fun getTopDrawableMatrix(info: ControllerInfo, position: Int): Matrix {
        // Each slot takes iconWidth plus 10, and the icon sits iconWidth plus 10 above the
        // top-left corner. For example, with iconWidth 90, position 2 gives an x offset of 200 and
        // a y offset of -100. The icon is then rotated about that corner.
        val matrix = Matrix()
        // 10 预留一些距离
        matrix.postTranslate(
            info.vertexs[0] + iconWidth * position + position * 10,
            info.vertexs[1] - iconWidth - 10
        )
        matrix.postRotate(info.rotate, info.vertexs[0], info.vertexs[1])
        return matrix
    }

    /**
     * 按钮在左下顶点下方从左往右依次排列，旋转角度超过 90 度时下移更多距离
     *
     * @param position 按钮的排列序号
     * @return
     */
    private fun getBottomDrawableMatrix(info: ControllerInfo, position: Int): Matrix {
        val matrix = Matrix()
        // Beyond 90 degrees either way, the row is pushed 1.5 icons plus 10 below the bottom-left
        // corner instead of half an icon. Slots here have no 10 gap, so position 2 starts 2 ×
        // iconWidth to the right.
        val y =
            if (Math.abs(info.rotate) > 90) info.vertexs[5] + iconWidth * 1.5f + 10 else info.vertexs[5] + iconWidth / 2
        val x = info.vertexs[4] + position * iconWidth
        matrix.postTranslate(x, y)
        // The pivot is half an icon below the bottom-left corner, not the corner itself.
        matrix.postRotate(info.rotate, info.vertexs[4], info.vertexs[5] + iconWidth / 2)
        return matrix
    }

    /**
     * 设置图片是否被选中
     *
     * @param state
     */
    fun setIconSeleted(state: Boolean) {
        isSelected = state
    }

}
