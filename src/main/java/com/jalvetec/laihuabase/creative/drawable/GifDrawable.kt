/*
 * Renders one decoded frame of an animated GIF sprite, scaled evenly to fit the sprite's view box.
 * While a write enter animation runs, the frame is revealed through the wipe tool. Construction
 * opens a decoder on the cached local file, sizes an ARGB buffer to the GIF's pixel size and
 * derives the scale. preLoad turns progress into a time and returns a Completable that seeks the
 * decoder into the buffer once subscribed, and draw only blits that buffer. In static mode the
 * decoder is recycled after each decode and reopened by the handler getter on the next load.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.orhanobut.logger.Logger
import io.reactivex.Completable
import pl.droidsonroids.gif.GifDecoder
import pl.droidsonroids.gif.InputSource
import kotlin.math.min

class GifDrawable(sprite: GifSprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    private var gifInfoHandle: GifDecoder? = null
    private var loading: Boolean = false
    private var localData: SpriteLocalData = sprite.localData
    private val TAG = "GifDrawable"
    private var bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var staticMode: Boolean = false

    val filepath = CacheMgr.getFileLocalFilePath(sprite.url)
    /**
     * Read once, on first access, from whichever decoder handler returns then.
     */
    val duration: Int by lazy {
        handler.duration
    }

    private var wipeTool = WipeTool(sprite)

    private val viewBox = sprite.localData.viewbox

    /**
     * -1 matches no progress in 0..1, so the skip check in preLoad cannot pass before a first
     * load.
     */
    private var lastProgress: Float = -1f

    val width: Int
    val height: Int
    val viewWidth: Float
    val viewHeight: Float

    var buffer: Bitmap

    /**
     * Width and height come from a handle opened here and cached, so it stays open until
     * released elsewhere.
     */
    init {
        gifInfoHandle = handler
        width = handler.width
        height = handler.height

        val viewbox = localData.viewbox
        viewWidth = viewbox.width()
        viewHeight = viewbox.height()
        // A 400x100 GIF in a 200x100 view box gives min(0.5, 1.0) = 0.5, so the whole frame fits
        // and keeps its aspect ratio.
        scale = min(viewWidth / width, viewHeight / height)

        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        buffer.setHasAlpha(true)
    }

    // Returns the cached handle if still usable, otherwise opens a fresh one without caching it
    private val handler: GifDecoder
        get() {
            // A recycled handle is cleared, so one is reopened from filepath.
            if (gifInfoHandle != null) {
                return gifInfoHandle!!
            }
            try {
                recycleDecode()
                return GifDecoder(InputSource.FileSource(filepath))
            } catch (e: Exception) {
                e.printStackTrace()
                // The cause is only printed, so callers, the constructor included, see a plain
                // RuntimeException.
                throw RuntimeException("init error")
            }
        }

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        // A running write enter animation hands the current progress to the wipe tool, which calls
        // back with the canvas to paint into.
        if (wipeTool.isWriteEnterAnim(progress, renderType)) {
            wipeTool.progress = progress
            wipeTool.drawWipeEffect(canvas) {
                drawImage(it)
            }
        } else {
            drawImage(canvas)
        }
    }

    override fun updatePoint(point: PointF) {

        if (progress < 1) {
            wipeTool.updatePoint(point)
        } else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }

    private fun drawImage(canvas: Canvas) {
        canvas.save()
        canvas.scale(scale, scale)
        bitmapPaint.alpha = alpha
        canvas.drawBitmap(buffer, 0f, 0f, bitmapPaint)
        canvas.restore()
    }

    fun preLoad(): Completable {
        return preLoad(0f)
    }

    fun preLoad(progress: Float): Completable {
        // Stored progress is 0 in static mode, so only a repeated preLoad(0f) after the decoder
        // was freed completes at once; any other value reopens the file and decodes frame 0 again.
        return if (staticMode && (gifInfoHandle == null) && (lastProgress == progress))
            Completable.complete()
        else {
            val tempHandler = handler
            gifInfoHandle = tempHandler
            lastProgress = if (staticMode) 0f else progress;
            internalLoad(lastProgress, tempHandler)
        }
    }

    private fun internalLoad(progress: Float, handle: GifDecoder): Completable {

        if (gifInfoHandle == null) {
            return Completable.complete()
        }

        loading = true
        // A 2000 ms GIF at progress 0.25 seeks to 500 ms.
        val time = (duration * progress).toLong()

        // Nothing is decoded until the Completable is subscribed.
        return Completable.create {

            handle.seekToTime(time.toInt(), buffer)
            if (staticMode) {
                Logger.d("recycleDecode")
                // Frees the decoder right after its single frame, leaving handler to reopen it
                // later.
                recycleDecode()
            }
            it.onComplete()
        }
    }

    fun release() {
        Logger.d("gifDrawable release")
        recycleDecode()
    }

    private fun recycleDecode(): Unit {
        // Nulling the field after recycle is what lets handler tell a freed decoder from a live
        // one.
        gifInfoHandle?.let {
            it.recycle()
            gifInfoHandle = null
        }
    }
}
