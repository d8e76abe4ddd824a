/*
 * Renders a poster into a new bitmap of the background's size. It fills the canvas white, then
 * draws an optional scaled resource background, then each image with optional rotation, then each
 * text laid out by StaticLayout, all in array order. Every bitmap passed in is recycled after
 * drawing, so callers must not reuse it.
 */
package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf

class PosterUtils {
    /**
     * A bgId of -1 means no background image, only white.
     */
    data class BackgroundItem(
        val bgId: Int,
        val width: Int = 1080,
        val height: Int = 1920
    )

    data class ImageItem(
        val img: Bitmap,
        val x: Float,
        val y: Float,
        val rotation:Float = 0f
    )

    /**
     * centerInPost makes x the horizontal center of the text rather than its left edge.
     */
    data class TextItem(
        val text: String,
        val x: Float,
        val y: Float,
        val paint: TextPaint,
        val maxWidth: Int = ValueOf.POSTER_ITEM_POSITION.TEXT_MAX_WIDTH,
        val centerInPost: Boolean = false
    )

    companion object {
        //拼接图片
        fun createPoster(context: Context, posterBg: BackgroundItem,
                         imageList: Array<ImageItem>,
                         textList: Array<TextItem>): Bitmap? {
            var bg:Bitmap? = null
            if(posterBg.bgId != -1){
                val tempBg = BitmapFactory.decodeResource(context.resources, posterBg.bgId)
                // If the resource fails to decode, the whole poster is abandoned with null.
                if(!ImageUtils.isValidateBitmap(tempBg)){
                    return null
                }
                bg = ImageUtils.compress(tempBg, posterBg.width, posterBg.height)
                ImageUtils.recycle(tempBg)
            }
            val poster = ImageUtils.createTransparentBitmap(posterBg.width, posterBg.height)
            val canvas = Canvas(poster)
            canvas.drawColor(Color.WHITE)
            if(ImageUtils.isValidateBitmap(bg)) {
                canvas.drawBitmap(bg!!, 2f, 0f, null)
                ImageUtils.recycle(bg)
            }
            imageList.forEach {
                // Rotates about the image's top-left corner and reverses it after drawing, so the
                // next item is unrotated; for example, 30 degrees is undone by -30.
                if(it.rotation != 0f){
                    canvas.rotate(it.rotation, it.x, it.y)
                }
                canvas.drawBitmap(it.img, it.x, it.y, null)
                if(it.rotation != 0f){
                    canvas.rotate(-it.rotation, it.x, it.y)
                }
                ImageUtils.recycle(it.img)
            }
            textList.forEach {
                // save and restore scope the translate below, so each text is placed from the
                // canvas origin.
                canvas.save()
                it.paint.isAntiAlias =true
                val layout = StaticLayout(it.text,it.paint,
                    it.maxWidth, Layout.Alignment.ALIGN_NORMAL, 1f,1f, false)
                if(it.centerInPost){
                    // This is half the text width, capped at half the layout width once the text
                    // wraps. With maxWidth 600, a 400 px text gives 200, so it starts at x-200; a
                    // 900 px text gives 300.
                    val moveX = if(it.paint.measureText(it.text) > layout.width){
                        (layout.width / 2).toFloat()
                    }else{
                        (it.paint.measureText(it.text)/2)
                    }
                    canvas.translate(it.x - moveX,it.y)
                }else{
                    canvas.translate(it.x,it.y)
                }
                layout.draw(canvas)
                canvas.restore()
            }
            return poster
        }
    }
}
