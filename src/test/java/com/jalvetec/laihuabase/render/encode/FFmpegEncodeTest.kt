/*
 * Drives FFmpegEncode directly, with no RenderThread and no scenes, by handing it three 1280x720
 * bitmaps, each with a blue circle 400 px further right. totalFrame must be set before the first
 * encodeFrame, because each encoded frame reports progress against it. encodeDone completes the
 * file before ffprobe counts its frames and reads its size, which must equal the template's
 * Resolution.
 */
package com.jalvetec.laihuabase.render.encode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.render.IRenderListener
import com.jalvetec.laihuabase.render.RenderModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FFmpegEncodeTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun threeDrawnFramesBecomeAnMp4OfTheTemplateSize() {
        val video = File(tmp.root, "enc.mp4")
        // An empty scene list is enough: only the Resolution matters to the encoder here.
        val model = TemplateModel("tpl", "t", arrayListOf(), arrayListOf(), ValueOf.TemplateOptimized.horizontal, Resolution(1280f, 720f))
        val updates = arrayListOf<Int>()
        val listener = object : IRenderListener {
            override fun onRenderStart() {}
            override fun onRenderingUpdate(videoId: String, progress: Int, state: Int) { updates += progress }
            override fun onRenderEnd() {}
            override fun onRenderFailure(code: Int) {}
            override fun onRenderingCancel() {}
        }
        val encode = FFmpegEncode(RuntimeEnvironment.getApplication(),
            RenderModel("t", video.path, "", tmp.root.path, model, 0L, "v", userName = "me"), listener)
        // Set before any frame, since progress percentages are computed from it.
        encode.totalFrame = 3
        val paint = Paint().apply { color = Color.BLUE }
        for (i in 0 until 3) {
            val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
            Canvas(frame).apply {
                drawColor(Color.WHITE)
                // Circle centres at x 200, 600 and 1000 make every frame differ from the one
                // before.
                drawCircle(200f + i * 400f, 360f, 150f, paint)
            }
            encode.encodeFrame(frame)
        }
        encode.encodeDone()

        // With totalFrame 3, frames 1, 2 and 3 give 100/3 ≈ 33.3 → 33, 200/3 ≈ 66.7 → 67, and 100.
        // Each is rounded to the nearest whole number.
        assertEquals(listOf(33, 67, 100), updates)
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
            "stream=width,height,nb_read_frames", "-of", "csv=p=0", video.path).start()
        // -count_frames decodes the whole stream, so nb_read_frames is the real count of 3.
        assertEquals("1280,720,3", probe.inputStream.bufferedReader().readText().trim())
    }
}
