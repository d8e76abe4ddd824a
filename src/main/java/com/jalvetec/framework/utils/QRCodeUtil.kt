/*
 * Renders a string into a square black-and-white QR bitmap with ZXing and can stamp a logo over
 * its centre.
 */
package com.jalvetec.framework.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QRCodeUtil {

    /**
     * A size x size QR code of content, with the logo (if any) drawn at a fifth of the width in
     * the middle; high error correction keeps it readable under the logo. Null for empty content.
     */
    fun createQRCodeWithLogo(content: String?, size: Int, logo: Bitmap?): Bitmap? {
        if (content.isNullOrEmpty() || size <= 0) return null
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "utf-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1
        )
        // The grid is encoded at size x size, so each bitmap pixel below reads one matrix cell.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size) {
            pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        // A bitmap built from a pixel array is immutable, and Canvas needs a mutable one, hence
        // the copy with isMutable true.
        val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        if (logo != null && logo.width > 0 && logo.height > 0) {
            // Scaling around the centre keeps the logo centred and keeps its aspect ratio. For
            // example, size 500 and a 200x100 logo give scale 0.5, so the logo is drawn 100x50 in
            // the middle.
            val logoSize = size / 5f
            val scale = logoSize / logo.width
            Canvas(bitmap).apply {
                save()
                scale(scale, scale, size / 2f, size / 2f)
                drawBitmap(logo, (size - logo.width) / 2f, (size - logo.height) / 2f, null)
                restore()
            }
        }
        return bitmap
    }
}
