/*
 * Provides bitmap helpers for creating, copying, scaling, decoding and masking images. The scale
 * functions return a new bitmap. When recycle is true, they free the source only if a different
 * bitmap came back, so the caller never gets a recycled result.
 */
package com.jalvetec.framework.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

class ImageUtils private constructor() {

    companion object {
        private val IMAGE_SUFFIXES = arrayOf(".png", ".jpg", ".jpeg", ".webp", ".bmp")

        fun isValidateBitmap(bitmap: Bitmap?): Boolean = bitmap != null && !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0

        @JvmName("isValidateBitmapExt")
        fun Bitmap?.isValidateBitmap(): Boolean = isValidateBitmap(this)

        fun recycle(bitmap: Bitmap?) {
            if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
        }

        fun createTransparentBitmap(width: Int, height: Int): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        /**
         * A white bitmap of the size; the renderer draws every frame on it.
         */
        fun createOpaqueBitmap(width: Int, height: Int): Bitmap =
            createTransparentBitmap(width, height).apply { eraseColor(Color.WHITE) }

        fun getEmptyBitmap(width: Int, height: Int): Bitmap = createTransparentBitmap(width, height)

        /**
         * A bitmap with a null config is copied as ARGB_8888, and the copy is mutable.
         */
        fun copyBitmap(bitmap: Bitmap): Bitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)

        fun isImage(name: String?): Boolean {
            // The query string is cut off first, so a.png?x=1 counts as an image; the match
            // ignores case.
            val lower = name?.substringBefore('?')?.lowercase() ?: return false
            return IMAGE_SUFFIXES.any { lower.endsWith(it) }
        }

        fun scale(src: Bitmap, scaleX: Float, scaleY: Float, recycle: Boolean): Bitmap {
            val matrix = Matrix().apply { setScale(scaleX, scaleY) }
            val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            // createBitmap may return src itself when nothing changes, for example at scale 1 by
            // 1. Recycling it then would destroy the result.
            if (recycle && out != src) recycle(src)
            return out
        }

        fun scale(src: Bitmap, width: Int, height: Int, recycle: Boolean): Bitmap {
            val out = Bitmap.createScaledBitmap(src, width, height, true)
            if (recycle && out != src) recycle(src)
            return out
        }

        fun Bitmap.compressByScale(scaleX: Float, scaleY: Float, recycle: Boolean): Bitmap = scale(this, scaleX, scaleY, recycle)

        /**
         * Scales src to exactly width x height.
         */
        fun compress(src: Bitmap, width: Int, height: Int): Bitmap = scale(src, width, height, false)

        /**
         * Decodes the file at a sample size that keeps it at least width x height, then scales it
         * to that size; null if the file cannot be decoded.
         */
        fun getImageFromPath(path: String?, width: Int, height: Int): Bitmap? {
            if (path == null) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // Doubles the sample while one more halving still meets both targets. For a 4000×3000
            // file and a 1000×700 target, 2000×1500 fits and 1000×750 fits, so the sample goes 1 →
            // 2 → 4. 500×375 does not fit, so the sample stays 4 and the file decodes at 1000×750.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            // The decoded bitmap is recycled after scaling, unless createScaledBitmap returned it
            // unchanged.
            return scale(bitmap, width, height, true)
        }

        fun createRoundImage(src: Bitmap, radius: Float): Bitmap {
            val out = createTransparentBitmap(src.width, src.height)
            // CLAMP repeats edge pixels, but the rect matches src, so only src's own pixels are
            // drawn inside the rounded corners.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            Canvas(out).drawRoundRect(RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()), radius, radius, paint)
            return out
        }

        fun createCircleImage(src: Bitmap, size: Int): Bitmap {
            // Scales to size × size first, so a non-square src is stretched rather than cropped
            // before the circle mask.
            val scaled = scale(src, size, size, false)
            val out = createTransparentBitmap(size, size)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            // Draws a circle of radius size/2 centred in the square. For size 100, the centre is
            // (50, 50), the radius is 50, and the corners stay transparent.
            Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
            return out
        }
    }
}
