/*
 * Renders a scene background over the template's full resolution. preLoad, run as a Completable,
 * loads the image from the local cache file of the background's url and blurs it when a blur
 * radius is set. It loads again only when no valid bitmap is held. render paints the background
 * colour and then the image, both scaled by the background's opacity percent and by the alpha from
 * setAlpha. release drops the held bitmap.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.utils.imageloader.blur
import io.reactivex.Completable

/**
 * Draws a scene background over the whole template: its colour, then its image (blurred by its
 * blur radius) scaled to cover the template, both at the background's opacity (percent).
 */
class BackgroundDrawable(private val background: Background) {

    private var bitmap: Bitmap? = null
    private var alpha = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun setAlpha(alpha: Int) {
        this.alpha = alpha
    }

    fun preLoad(sceneTime: Int, staticMode: Boolean): Completable = Completable.fromAction {
        val url = background.url
        if (!url.isNullOrEmpty() && !ImageUtils.isValidateBitmap(bitmap)) {
            val loaded = LhBitmapManager.getBitmap(CacheMgr.getFileLocalFilePath(url))
            val radius = background.blur ?: 0
            // Blur is applied only for a radius above 0, and a null blur counts as 0.
            bitmap = if (loaded != null && radius > 0) blur(loaded, radius, false) else loaded
        }
    }

    fun render(sceneTime: Int, canvas: Canvas, matrix: Matrix?) {
        val resolution = SceneEntitySetMgr.mTemplateModel.resolution
        // Alpha 255 with opacity 40 gives 255*40/100 = 102, and a null opacity counts as 100.
        val drawAlpha = alpha * (background.opacity ?: 100) / 100
        background.color?.takeIf { it.isNotEmpty() }?.let {
            paint.color = parseColor(it)
            // The colour's own alpha is scaled as well. An opaque colour at drawAlpha 102 draws at
            // 102, and one with alpha 128 draws at 128*102/255 = 51.
            paint.alpha = paint.alpha * drawAlpha / 255
            canvas.drawRect(0f, 0f, resolution.width, resolution.height, paint)
        }
        val bmp = bitmap
        if (ImageUtils.isValidateBitmap(bmp)) {
            // 等比铺满模板画布，超出部分居中裁掉
            val scale = maxOf(resolution.width / bmp!!.width, resolution.height / bmp.height)
            // A 1000x500 image on a 1920x1080 template scales by max(1.92, 2.16) = 2.16. That
            // gives 2160x1080 placed at left -120, top 0, and the clip trims the overflow.
            val w = bmp.width * scale
            val h = bmp.height * scale
            val left = (resolution.width - w) / 2
            val top = (resolution.height - h) / 2
            paint.alpha = drawAlpha
            // save and restore keep the clip from affecting later drawing on the same canvas.
            canvas.save()
            canvas.clipRect(0f, 0f, resolution.width, resolution.height)
            canvas.drawBitmap(bmp, null, RectF(left, top, left + w, top + h), paint)
            canvas.restore()
        }
    }

    fun release() {
        bitmap = null
    }
}
