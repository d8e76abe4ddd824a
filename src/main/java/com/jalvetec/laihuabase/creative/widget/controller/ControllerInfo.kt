/*
 * Holds the shared state that each controller drawable reads when it places and draws itself: the
 * frame's corners, rotation, side and touch flags.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.view.Gravity

class ControllerInfo {
    // 旋转角度
    var rotate: Float = 0f
//    显示的顶点顺序依次为左上，右上，左下，右下
    var vertexs = FloatArray(8)

    // 默认显示在图片上方
    var gravity: Int = Gravity.TOP

    // 默认显示 替换按钮
    var showReplaceBtn = true

    // 是否正在触摸控制面板图案
    var isTouching = false
    // 是否启用横竖屏方向缩放
    var isEnableLandscapeOrPortraitOrientationScaling = false

    /**
     * The array is kept by reference, so it must hold 8 values in the corner order above.
     */
    fun updateInfo(vertexs: FloatArray, rotate: Float) {
        this.vertexs = vertexs
        this.rotate = rotate
    }
}
