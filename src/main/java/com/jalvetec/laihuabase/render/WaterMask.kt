/*
 * Computes the destination rectangle once in init, so each draw only scales the bitmap into it. A
 * recycled bitmap is skipped.
 */
package com.jalvetec.laihuabase.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * A watermark bitmap placed at the bottom right of a canvasW by canvasH frame, shrunk to the
 * frame width when it is wider.
 */
class WaterMask(private val bitmap: Bitmap, canvasW: Int, canvasH: Int) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dest: RectF

    init {
        // The scale never exceeds 1. A 1000x200 mark on a 720x1280 frame gets 0.72, giving 720x144
        // with its top at 1136; a 200x50 mark stays full size in the corner.
        val scale = minOf(1f, canvasW.toFloat() / bitmap.width)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        dest = RectF(canvasW - w, canvasH - h, canvasW.toFloat(), canvasH.toFloat())
    }

    fun onDrawToCanvas(canvas: Canvas) {
        if (!bitmap.isRecycled) {
            canvas.drawBitmap(bitmap, null, dest, paint)
        }
    }
}
