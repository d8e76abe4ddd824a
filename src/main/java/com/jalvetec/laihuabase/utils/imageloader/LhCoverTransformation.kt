/*
 * Center-crops an image to a fixed width-to-height ratio for Glide. The source is first scaled so
 * its shorter side matches the target size, then the longer side is trimmed equally on both ends.
 * Square sources are returned untouched, and only whRatio feeds the cache key and equality.
 */
package com.jalvetec.laihuabase.utils.imageloader

import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class LhCoverTransformation(val whRatio: Float = 0.75f) : BitmapTransformation() {

    private  val TAG = "coverTransform"

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$TAG$whRatio".toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return (other is LhCoverTransformation)&&(other.whRatio == whRatio)
    }

    override fun hashCode(): Int {
        return TAG.hashCode() + whRatio.toInt()
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        var src: Bitmap? = toTransform
        val w = toTransform.width
        val h = toTransform.height
        return if (w > h){
            //超出部分裁剪中间一块,dst为w / h比例的矩形
            val viewHeight = outHeight
            val dstHeight = (viewHeight * whRatio).toInt() //裁剪后的宽度
            val dstWidth = ((viewHeight * 1.0f / h) * w).toInt() //按视图高度缩放后的宽度
            src = Bitmap.createScaledBitmap(src, dstWidth, viewHeight, false)
            if (dstWidth <= dstHeight) return (src ?: toTransform)
            // Example: whRatio 0.75, outHeight 400 and an 800x600 source give a 533x400 scaled
            // copy, a target width of 300 and dx 116.
            val dx = (dstWidth - dstHeight) / 2
            src?.let { Bitmap.createBitmap(it, dx, 0, dstHeight, viewHeight) ?: it } ?: toTransform
        }else if(h > w){
            //超出部分裁剪中间一块
            val viewWidth = outWidth
            val dstHeight = (viewWidth / whRatio).toInt() //目标矩形裁剪高度
            val dstWidth = ((viewWidth * 1.0f / w) * h).toInt() //按视图宽度缩放后的高度
            src = Bitmap.createScaledBitmap(src, viewWidth, dstWidth, false)
            // Nothing is trimmed when the scaled height already fits. For example, outWidth 300
            // and a 600x800 source give exactly 400, while a 600x1000 source gives 500 and dy 50.
            if (dstWidth <= dstHeight) return (src ?: toTransform)
            val dy = (dstWidth - dstHeight) / 2
            src?.let { Bitmap.createBitmap(it, 0, dy, viewWidth, dstHeight) ?: it } ?: toTransform
        }else{
            toTransform
        }
    }
}
