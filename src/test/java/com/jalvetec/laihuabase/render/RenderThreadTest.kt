/*
 * Renders a two-scene template into an MP4 through RenderThread under Robolectric's native
 * graphics, then inspects the video with the ffmpeg and ffprobe command-line tools, which must be
 * on the PATH. template() writes a red PNG to the path CacheMgr gives for the image url, so the
 * image sprite is found already cached. It then builds the scenes, and the test loads them into
 * SceneEntitySetMgr before running the thread. frame() decodes one frame as 72x128 grey bytes, and
 * mean() averages a rectangle of it. Each assertion compares the brightness of a sprite's area at
 * a chosen frame index.
 */
package com.jalvetec.laihuabase.render

import android.graphics.Bitmap
import android.graphics.Color
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.TestAppInject
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderThreadTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use builds a new TransformEffect instead of sharing one instance between
     * the scenes' enter and exit slots.
     */
    private val none get() = TransformEffect(ValueOf.ElementsAniType.none, 0f)

    /** Two 1.5 s scenes: a text fading in, then a red image sliding in from the left. */
    private fun template(): TemplateModel {
        val imageUrl = "http://res.example/red.png"
        val cached = File(CacheMgr.getFileLocalFilePath(imageUrl))
        // FileOutputStream does not create missing folders, so the cache folder is made first.
        cached.parentFile!!.mkdirs()
        val red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        FileOutputStream(cached).use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val font = Font("", 120f, "#000000", null, "", "", "", "", "left")
        // Outward places the text at x 100..620 and y 200..500, the same rectangle as textBox
        // below.
        val text = TextSprite("Hello", font, "t", 1, "", Outward(100f, 200f, 520f, 300f, 0f, 100, false), false,
            ValueOf.ElementFileType.FONT.type, 0f, TransformEffect(ValueOf.ElementsAniType.fadeIn, 0.5f),
            TransformEffect(ValueOf.ElementsAniType.none, 1f), null)
        // The image covers x 200..500 and y 600..900. imageBox below is inset 20 px on each side,
        // so anti-aliased edges stay out of the average.
        val image = ImageSprite(imageUrl, "i", 1, "", 0, false, Outward(200f, 600f, 300f, 300f, 0f, 100, false), 0f,
            TransformEffect(ValueOf.ElementsAniType.leftIn, 0.5f), TransformEffect(ValueOf.ElementsAniType.none, 1f), null)
        // Two scenes of 1.5 s give the 3000 ms videoDuration asserted below.
        val scenes = arrayListOf(
            Scene("s1", 0, null, null, 1.5f, arrayListOf(text), none, none),
            Scene("s2", 1, null, null, 1.5f, arrayListOf(image), none, none)
        )
        // At 720x1280, one cell of the 72x128 frame is 10x10 template units, which is why mean()
        // divides coordinates by 10.
        return TemplateModel("tpl", "test", arrayListOf(), scenes, ValueOf.TemplateOptimized.vertical, Resolution(720f, 1280f))
    }

    /** Frame n of the video, scaled to 72x128 grey levels. */
    private fun frame(video: String, n: Int): ByteArray {
        // select picks frame n counted from 0, with the comma escaped inside the filter
        // expression. rawvideo gray writes one byte per pixel to stdout, 72*128 = 9216 bytes, row
        // by row.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-i", video, "-vf", "select=eq(n\\,$n),scale=72:128",
            "-vframes", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start()
        // stdout is read to its end before waitFor, so a full pipe cannot stall ffmpeg.
        return p.inputStream.readBytes().also { p.waitFor() }
    }

    /** Mean grey level of the 72x128 frame over the template rectangle (in 720x1280 units). */
    private fun mean(f: ByteArray, left: Int, top: Int, right: Int, bottom: Int): Double {
        var sum = 0.0
        var n = 0
        // Integer division maps template units to cells: textBox 100..620 becomes columns 10..61,
        // because until excludes 62.
        for (y in top / 10 until bottom / 10) for (x in left / 10 until right / 10) {
            // Bytes are signed in Kotlin, so masking with 0xff is needed; without it, white would
            // read as -1 instead of 255.
            sum += f[y * 72 + x].toInt() and 0xff
            n++
        }
        // A rectangle smaller than one cell leaves n at 0, and 0.0/0 gives NaN, which fails every
        // > and < assertion.
        return sum / n
    }

    @Test
    fun framesShowTheSpritesAsTheyEnter() {
        // Injection and Utils must be set up before template(), which calls CacheMgr, and before
        // the render.
        Injection.appInject = TestAppInject()
        Utils.init(RuntimeEnvironment.getApplication())
        val model = template()
        SceneEntitySetMgr.setTemplateData(model, -1, false)
        val video = File(tmp.root, "out.mp4").path
        var ended = false
        // failure stays 0 unless onRenderFailure reports a code, and ended turns true only through
        // onRenderEnd.
        var failure = 0
        val listener = object : IRenderListener {
            override fun onRenderStart() {}
            override fun onRenderingUpdate(videoId: String, progress: Int, state: Int) {}
            override fun onRenderEnd() { ended = true }
            override fun onRenderFailure(code: Int) { failure = code }
            override fun onRenderingCancel() {}
        }
        val renderModel = RenderModel("test", video, File(tmp.root, "cover.png").path, tmp.root.path, model, 0L, "v1",
            removeWaterMask = true, userName = "me")

        // run() is called directly instead of start(), so rendering finishes on the test thread
        // before the assertions. The listener's vars can then be read without any synchronisation.
        RenderThread(RuntimeEnvironment.getApplication(), renderModel, listener).run()

        assertEquals(0, failure)
        assertTrue(ended)
        assertEquals(3000L, renderModel.videoDuration)
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
            "stream=width,height,nb_read_frames", "-of", "csv=p=0", video).start()
        // 75 frames in 3 s means 25 fps, so frame n shows time n/25 s.
        assertEquals("720,1280,75", probe.inputStream.bufferedReader().readText().trim())

        // the text fades in: blank at the start, dark glyphs once it stays
        val textBox = intArrayOf(100, 200, 620, 500)
        // Frame 0 is at 0 s, where the fade-in has not yet shown the text, so its box stays near
        // pure white.
        assertTrue(mean(frame(video, 0), textBox[0], textBox[1], textBox[2], textBox[3]) > 254)
        // Frame 20 is 0.8 s in, past the 0.5 s fade, so the black glyphs darken the box.
        assertTrue(mean(frame(video, 20), textBox[0], textBox[1], textBox[2], textBox[3]) < 250)
        // the second scene drops the text; its red image slides in from the left: off screen as the
        // scene begins, 60% of the way at 300 ms of 500 (x 0 to 300), then in place at x 200 to 500
        val imageBox = intArrayOf(220, 620, 480, 880)
        // Frame 38 is 1.52 s, only 20 ms into the second scene.
        val entering = frame(video, 38)
        assertTrue(mean(entering, textBox[0], textBox[1], textBox[2], textBox[3]) > 254)
        assertTrue(mean(entering, imageBox[0], imageBox[1], imageBox[2], imageBox[3]) > 254)
        // At frame 45 (1.8 s, 300 ms into the slide) the image covers x 0..300. In cells, imageBox
        // columns 22..47 hold 8 red columns (76) and 18 white ones (255). The mean is (8*76 +
        // 18*255)/26 ≈ 200.
        assertEquals(200.0, mean(frame(video, 45), imageBox[0], imageBox[1], imageBox[2], imageBox[3]), 15.0)
        // red is grey level 76 in ffmpeg's luma
        assertEquals(76.0, mean(frame(video, 60), imageBox[0], imageBox[1], imageBox[2], imageBox[3]), 10.0)
    }
}
