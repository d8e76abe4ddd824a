/*
 * Draws an image through a rounded-rectangle path so each corner can have its own radius, as a
 * Glide bitmap transformation. Radii are given in dp and converted to pixels once at construction.
 * The cache key uses the dp values, while equals compares the converted pixel values. transform
 * fills a pooled ARGB_8888 bitmap of the source size, painting only the area inside the path.
 */
package com.jalvetec.laihuabase.utils.imageloader

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.jalvetec.framework.utils.ViewUtils
import java.security.MessageDigest

class RoundCorner : BitmapTransformation {

    /**
     * Uses one radius for all four corners.
     */
    constructor(r: Float) : this(r, r, r, r)

    private val ID: String

    private val leftTop: Float
    private val rightTop: Float
    private val leftBottom: Float
    private val rightBottom: Float

    private val ID_BYTES: ByteArray

    constructor(
        leftTop: Float = 0f,
        rightTop: Float = 0f,
        rightBottom: Float = 0f,
        leftBottom: Float = 0f
    ) {
        // the id is built from the dp values before conversion
        ID = "com.jalvetec.laihuabase.RoundCorner$leftTop$rightTop$leftBottom$rightBottom"
        this.leftTop = ViewUtils.dip2pxReal(leftTop)
        this.rightTop = ViewUtils.dip2pxReal(rightTop)
        this.leftBottom = ViewUtils.dip2pxReal(leftBottom)
        this.rightBottom = ViewUtils.dip2pxReal(rightBottom)
        ID_BYTES = ID.toByteArray(Key.CHARSET)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = toTransform
        val width = source.width
        val height = source.height

        val bitmap = pool[width, height, Bitmap.Config.ARGB_8888]
        // Alpha is enabled so the areas outside the rounded corners can stay transparent.
        bitmap.setHasAlpha(true)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        // The shader paints the source pixels at the same coordinates wherever the path is filled,
        // since the path covers exactly the bitmap's bounds.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // Path.addRoundRect takes an x and a y radius per corner, clockwise from top-left, so each
        // corner value is written twice.
        val radius = FloatArray(8)
        radius[0] = leftTop
        radius[1] = radius[0]
        radius[2] = rightTop
        radius[3] = radius[2]
        radius[4] = rightBottom
        radius[5] = radius[4]
        radius[6] = leftBottom
        radius[7] = radius[6]

        val path = Path()
        path.addRoundRect(rectF, radius, Path.Direction.CW)
        canvas.drawPath(path, paint)
        return bitmap

    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundCorner && leftTop == other.leftTop && (rightTop == other.rightTop && leftBottom == other.leftBottom && rightBottom == other.rightBottom)
    }

    override fun hashCode(): Int {
        // Float bit patterns are added to the id hash, so equal radii give equal hashes.
        return ID.hashCode() + leftTop.toBits() + rightTop.toBits() + leftBottom.toBits() + rightBottom.toBits()
    }
}
