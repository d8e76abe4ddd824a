package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.Canvas
import com.jalvetec.laihuabase.render.WaterMask

/**
 * Draws the user's watermark strip over frames of width by height, at the given opacity (0-1),
 * while it is enabled.
 */
class WatermarkHelper(
    context: Context,
    optimized: String,
    width: Int,
    height: Int,
    userName: String,
    private val alpha: Float
) {
    var mEnableWaterMark = true

    private val waterMask: WaterMask by lazy(WatermarkMaskProvider(optimized, width, height, context, userName))

    fun setEnableWatermark(enable: Boolean) {
        mEnableWaterMark = enable
    }

    fun drawWatermark(canvas: Canvas) {
        if (!mEnableWaterMark) return
        val count = canvas.saveLayerAlpha(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), (alpha * 255).toInt())
        waterMask.onDrawToCanvas(canvas)
        canvas.restoreToCount(count)
    }
}
