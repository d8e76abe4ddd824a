/*
 * Decodes a fixed GIF from the assets frame by frame and re-encodes each frame into test.gif under
 * the GIF storage folder. The decoder, the reusable bitmap, the encoder and the frame options are
 * all created lazily on first use. Each render call seeks the decoder to the given frame, copies
 * its pixels and appends them to the output. release then completes the encoding. The frame count
 * and duration are taken straight from the decoder.
 */
package com.jalvetec.laihuabase.render.gif

import android.content.Context
import android.graphics.Bitmap
import com.jalvetec.laihuabase.constants.StorageConstants
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import com.jalvetec.smartoon.ui.modelling.render.IGifRender
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import pl.droidsonroids.gif.GifDecoder
import pl.droidsonroids.gif.InputSource

class TestGifRender(ctx: Context) : IGifRender {

    val handler: GifDecoder by lazy {
        GifDecoder(InputSource.InputStreamSource(ctx.resources.assets.open("modelling/male/action2/clothes/1.gif")))
    }

    /**
     * This single ARGB bitmap, sized to the GIF, is overwritten by every decoded frame.
     */
    val buffer: Bitmap by lazy {
        Bitmap.createBitmap(handler.width, handler.height, Bitmap.Config.ARGB_8888)
    }

    val gifEncoder: GifEncoder by lazy {
        // The folder is created if missing. The output stream opens only on the first render call.
        val filepath = StorageConstants.GIF + File.separator
        if (!File(filepath).exists()) {
            File(filepath).mkdirs()
        }
        val videoPath = filepath + "test.gif"
        Logger.d("filepath = $videoPath")
        GifEncoder(FileOutputStream(videoPath), handler.width, handler.height, 0);
    }

    val ops: ImageOptions by lazy {
        ImageOptions().apply {
            // The delay per frame is the GIF's whole duration split evenly across its frames.
            setDelay(handler.duration.toLong() / handler.numberOfFrames ,TimeUnit.MILLISECONDS);
        }
    }

    override fun setUp() {
    }

    override fun render(frameIndex: Int) {
        Logger.d("filepath frameIndex = $frameIndex")
        handler.seekToFrame(frameIndex, buffer)
        // The stride is handler.width, which equals buffer.width because the buffer is sized from
        // the decoder.
        val pixels = IntArray(buffer.width * buffer.height).also {
            buffer.getPixels(it, 0, handler.width, 0, 0, buffer.width, buffer.height)
        }
        gifEncoder.addImage(pixels, buffer.width, ops);
    }

    override fun release() {
        Logger.d("filepath release ")
        gifEncoder.finishEncoding()
    }

    /**
     * Reading this, or duration, opens the asset decoder if it has not been opened yet.
     */
    override val frameCount: Int get() {
        return handler.numberOfFrames
    }

    override val duration: Int get() {
        return handler.duration
    }

    override fun renderStop() {
    }
}
