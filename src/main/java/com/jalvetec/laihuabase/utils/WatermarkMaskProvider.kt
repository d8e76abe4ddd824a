/*
 * Builds the watermark overlay on demand: invoke draws "@userName" and a logo drawable,
 * right-aligned, into a transparent band as wide as the canvas, then wraps it in a WaterMask
 * together with the full canvas size. The band is shorter on vertical templates.
 */
package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.TextPaint
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.render.WaterMask

internal class WatermarkMaskProvider(
    private val optimized: String,
    private val canvasW: Int,
    private val canvasH: Int,
    private val context: Context,
    private val userName: String
) : Function0<WaterMask>{

    override fun invoke(): WaterMask{
        val divisor: Int
        val picResId: Int
        if (optimized == ValueOf.TemplateOptimized.vertical) {
            divisor = 10
            picResId = R.drawable.watermark_vertical
        } else {
            divisor = 4
            picResId = R.drawable.watermark_horizontal
        }
        val width = canvasW
        // Band height is canvasH/10 for vertical and canvasH/4 otherwise, e.g. 1920 vertical gives
        // 192.
        val height = canvasH / divisor
        val mainBitmap = ImageUtils.createTransparentBitmap(width, height)
        val picBitmap = BitmapFactory.decodeResource(context.resources, picResId)
        val canvas = Canvas(mainBitmap)
        val textPaint = TextPaint().apply {
            color = Color.WHITE
        }
        // Text size is a fifth of the band, e.g. 192 gives 38.4.
        val textHeight = height / 5f
        textPaint.textSize = textHeight
        textPaint.isAntiAlias = true
        val text = "@" + userName
        val textBounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // The text's right edge touches the band's right edge, with the baseline one text-height
        // above the bottom.
        canvas.drawText(text, width - textBounds.width().toFloat(), height - textBounds.height().toFloat(), textPaint)
        // The logo is scaled to the text height, keeping its aspect ratio, and placed
        // right-aligned from 2 to 3 text heights down, e.g. 76.8 to 115.2 for a 192 band.
        val picWidth = picBitmap.width / picBitmap.height.toFloat() * textHeight
        val picLeft = width - picWidth
        val picRight = picLeft + picWidth
        val picTop = textHeight*2
        val picBottom = picTop + textHeight
        val srcRect = Rect(0, 0, picBitmap.width, picBitmap.height)
        val desRect = Rect(picLeft.toInt(), picTop.toInt(), picRight.toInt(), picBottom.toInt())
        canvas.drawBitmap(picBitmap, srcRect, desRect, null)
        return WaterMask(mainBitmap, canvasW, canvasH)
    }
}
