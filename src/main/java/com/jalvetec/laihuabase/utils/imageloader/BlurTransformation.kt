/*
 * Downscales an image, optionally after cutting a fractional region out of it, and passes the
 * small copy to blur as a Glide bitmap transformation. The cache key, equals and hashCode all
 * combine radius, sampling and cropRect, so Glide caches each setting separately.
 */
package com.jalvetec.laihuabase.utils.imageloader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

internal class BlurTransformation @JvmOverloads constructor(
    private val radius: Int = MAX_RADIUS,
    private val sampling: Int = DEFAULT_DOWN_SAMPLING,
    private val cropRect: RectF? = null
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        var bitmap = toTransform
        var width = bitmap.width
        var height = bitmap.height

        // cropRect holds fractions of the source size: left and top give the offset, right and
        // bottom the width and height
        cropRect?.let {
            val offX = (it.left * width).toInt()
            val offY = (it.top * height).toInt()

            width = (it.right * width).toInt()
            height = (it.bottom * height).toInt()

            // Example: a 1000x800 source with cropRect (0.1, 0.2, 0.5, 0.5) gives offset 100,160
            // and a 500x400 region.
            bitmap = Bitmap.createBitmap(bitmap, offX, offY, width, height)
        }

        val ow = width / sampling
        val oh = height / sampling

        val scaledBitmap = pool.get(ow, oh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scaledBitmap)
        val ratio = 1f / sampling
        // Scaling the canvas by 1/sampling makes the full-size bitmap drawn at the origin fill the
        // ow by oh target. With sampling 4, the 500x400 region becomes 125x100.
        canvas.scale(ratio, ratio)

        val paint = Paint()
        // Filtering smooths the pixels lost in the downscale.
        paint.flags = Paint.FILTER_BITMAP_FLAG
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        // If blur returns null, the cropped but unscaled bitmap is returned instead.
        return blur(scaledBitmap, radius, true) ?: bitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(("$BLUR_ID$radius$sampling${cropRect ?: ""}").toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return if (other is BlurTransformation) {
            radius == other.radius && sampling == other.sampling && cropRect == other.cropRect
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return BLUR_ID.hashCode() + radius * 1000 + sampling * 10 + (cropRect?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "BlurTransformation(radius=$radius, sampling=$sampling)"
    }
}
