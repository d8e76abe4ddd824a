package com.jalvetec.laihuabase.utils.imageloader

import android.graphics.Bitmap

internal const val MAX_RADIUS = 25
internal const val DEFAULT_DOWN_SAMPLING = 1
internal const val BLUR_ID = "com.jalvetec.laihuabase.utils.imageloader.BlurTransformation"

/**
 * 模糊：水平和竖直方向各做三遍 radius 半径的均值模糊（近似高斯模糊）。
 * canReuseInBitmap 为 true 时直接改写传入的 Bitmap，否则先复制；radius < 1 返回 null。
 */
internal fun blur(sentBitmap: Bitmap, radius: Int, canReuseInBitmap: Boolean): Bitmap? {
    if (radius < 1) return null
    val bitmap = if (canReuseInBitmap && sentBitmap.isMutable) sentBitmap
    else sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    val buffer = IntArray(maxOf(w, h))
    repeat(3) {
        for (y in 0 until h) boxBlur(pixels, buffer, y * w, 1, w, radius)
        for (x in 0 until w) boxBlur(pixels, buffer, x, w, h, radius)
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    return bitmap
}

/**
 * 一行（或一列）的均值模糊：start 起，每隔 step 取一个像素，共 count 个；边缘像素向外延伸。
 */
private fun boxBlur(pixels: IntArray, buffer: IntArray, start: Int, step: Int, count: Int, radius: Int) {
    val size = radius * 2 + 1
    var a = 0
    var r = 0
    var g = 0
    var b = 0
    fun add(index: Int, sign: Int) {
        val c = pixels[start + index.coerceIn(0, count - 1) * step]
        a += sign * (c ushr 24)
        r += sign * (c shr 16 and 0xff)
        g += sign * (c shr 8 and 0xff)
        b += sign * (c and 0xff)
    }
    for (i in -radius..radius) add(i, 1)
    for (i in 0 until count) {
        buffer[i] = (a / size shl 24) or (r / size shl 16) or (g / size shl 8) or (b / size)
        add(i - radius, -1)
        add(i + radius + 1, 1)
    }
    for (i in 0 until count) pixels[start + i * step] = buffer[i]
}
