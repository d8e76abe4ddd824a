/*
 * setUp collects the layers, sizes the frame from the first layer, takes frame count and delay
 * from the longest GIF, and opens the encoder. render then composites the layers for one frame
 * index over white and encodes it, also saving frame 0 as the PNG. release finishes the file and
 * recycles every bitmap and decoder. setUp must therefore run before render, and release last.
 */
package com.jalvetec.laihuabase.render.gif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.render.gif.data.Action
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.SexType
import com.jalvetec.smartoon.ui.modelling.render.IGifRender
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import pl.droidsonroids.gif.GifDecoder
import pl.droidsonroids.gif.InputSource
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Renders one action of the user's character into StorageConstants.GIF/<actionName>.gif, with its
 * first frame as <actionName>.png. Each part is a layer in the editor's paint order: the part's
 * action GIF (modelling/<sex>/action<N>/<part>/<file>.gif) when the assets hold one, else its
 * still image.
 */
class GifRender(private val ctx: Context, private val mode: ModellingModule, private val action: Action) : IGifRender {

    val filePath: String = StorageConstants.GIF + File.separator + action.actionName + ".gif"

    /**
     * Pairs of part type and file suffix in drawing order, back to front. Hair "_0" is drawn
     * behind the face and "_1" over it; body "" comes second and body "_1" is drawn last.
     */
    private val layerOrder = listOf(
        ModellingPartType.HAIR to "_0", ModellingPartType.BODY to "", ModellingPartType.FACE to "",
        ModellingPartType.EYEBROW to "", ModellingPartType.EYE to "", ModellingPartType.NOSE to "",
        ModellingPartType.MOUTH to "", ModellingPartType.GLASSES to "", ModellingPartType.HAIR to "_1",
        ModellingPartType.SHOES to "", ModellingPartType.TROUSERS to "", ModellingPartType.CLOTHES to "",
        ModellingPartType.BODY to "_1")

    /**
     * Each entry is either a GifDecoder or a Bitmap; render and release branch on which it is.
     */
    private val layers = ArrayList<Any>()
    private lateinit var frame: Bitmap
    private lateinit var gifBuffer: Bitmap
    private lateinit var output: OutputStream
    private lateinit var encoder: GifEncoder
    private lateinit var options: ImageOptions
    /**
     * 100 ms unless a GIF layer sets it in setUp.
     */
    private var frameDelay = 100L

    override var frameCount: Int = 1
        private set

    override val duration: Int
        get() = (frameDelay * frameCount).toInt()

    override fun setUp() {
        val sexDir = if (mode.sex == SexType.MALE.value) "male" else "female"
        for ((type, suffix) in layerOrder) {
            // Uses the first part with this name and a non-empty fileName. Parts missing from the
            // model are skipped.
            val part = mode.parts.firstOrNull { it.partName == type.partName && it.fileName.isNotEmpty() } ?: continue
            val gifPath = "modelling/$sexDir/action${action.ordinal}/${part.partName}/${part.fileName}$suffix.gif"
            val pngPath = "modelling/$sexDir/static/${part.partName}/${part.fileName}$suffix.png"
            // The animated asset is tried first and the still image second; if neither exists, the
            // layer is left out.
            val layer: Any = openAsset(gifPath)?.let { GifDecoder(InputSource.ByteArraySource(it)) }
                ?: openAsset(pngPath)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: continue
            layers.add(layer)
        }
        val first = layers.firstOrNull()
        // The first layer sets the output size; with no layers at all, the GIF is 1x1.
        val width = (first as? GifDecoder)?.width ?: (first as? Bitmap)?.width ?: 1
        val height = (first as? GifDecoder)?.height ?: (first as? Bitmap)?.height ?: 1
        val gifs = layers.filterIsInstance<GifDecoder>()
        // The GIF with the most frames sets the length and the delay: 12 frames over 1200 ms give
        // 100 ms per frame, and delays below 20 ms are raised to 20. With no GIF layers, the
        // output has a single frame.
        gifs.maxByOrNull { it.numberOfFrames }?.let {
            frameCount = it.numberOfFrames
            frameDelay = (it.duration / it.numberOfFrames).toLong().coerceAtLeast(20)
        }
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        gifBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // mkdirs creates the GIF folder if needed, and FileOutputStream then replaces any earlier
        // file for this action.
        File(StorageConstants.GIF).mkdirs()
        output = FileOutputStream(filePath)
        encoder = GifEncoder(output, width, height, 0)
        options = ImageOptions().apply { setDelay(frameDelay, TimeUnit.MILLISECONDS) }
    }

    override fun render(frameIndex: Int) {
        // frame is reused for every index, so it is cleared to white before each composite.
        frame.eraseColor(Color.WHITE)
        val canvas = Canvas(frame)
        // Every layer is stretched to the full frame.
        val dst = Rect(0, 0, frame.width, frame.height)
        for (layer in layers) {
            val bitmap = if (layer is GifDecoder) {
                // A GIF layer whose size differs from gifBuffer is skipped, since its frames are
                // decoded into that one buffer.
                if (layer.width != gifBuffer.width || layer.height != gifBuffer.height) continue
                // The modulo loops shorter GIFs: an 8-frame layer at frameIndex 10 shows its frame
                // 2.
                layer.seekToFrame(frameIndex % layer.numberOfFrames, gifBuffer)
                // gifBuffer is shared by all GIF layers; each one is drawn onto frame before the
                // next decode overwrites the buffer.
                gifBuffer
            } else layer as Bitmap
            canvas.drawBitmap(bitmap, null, dst, null)
        }
        if (frameIndex == 0) {
            // Frame 0 is also saved as the still image, at the same path with .png.
            FileTools.saveToFile(frame, filePath.removeSuffix(".gif") + ".png")
        }
        // Pixels are read row by row as ARGB ints for the encoder.
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        encoder.addImage(pixels, frame.width, options)
    }

    override fun renderStop() {
    }

    override fun release() {
        // Encoding is finished before the stream closes, so the end of the GIF is written to the
        // file.
        encoder.finishEncoding()
        output.close()
        layers.forEach { if (it is GifDecoder) it.recycle() else (it as Bitmap).recycle() }
        layers.clear()
        frame.recycle()
        gifBuffer.recycle()
    }

    /**
     * Any failure to open or read an asset yields null, which setUp treats as the asset being
     * absent.
     */
    private fun openAsset(path: String): ByteArray? = try {
        ctx.assets.open(path).use { it.readBytes() }
    } catch (e: Exception) {
        null
    }
}
