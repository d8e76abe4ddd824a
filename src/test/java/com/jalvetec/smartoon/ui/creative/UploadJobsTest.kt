/*
 * Takes a device picture or video through the canvas's upload panel and the media picker, plus the
 * crop screen for a picture, then checks the sprite that lands in the current scene. Tests run
 * under Robolectric with native graphics. MediaStore is a content provider registered in start
 * under the platform's media authority; it answers with rows the tests add to two static lists
 * that start clears. pickFirst walks the picker and cropper by hand and hands each result back to
 * the activity that asked for it, since Robolectric only records started activities. The video
 * test runs ffmpeg and ffprobe on the host and needs both on the path.
 */
package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.imgselector.PictureSelectorActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.stubserver.StubServer
import com.yalantis.ucrop.UCropActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Uploading an own picture or video through the upload panel and the media picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadJobsTest {

    /** The device's media store (the device is a host here): the rows a test puts in, [path, mime, w, h, added, bucket(, ms)]. */
    class MediaStore : ContentProvider() {
        companion object {
            /**
             * These lists are static and outlive a test, so start clears both before the provider
             * is registered.
             */
            val pictures = ArrayList<Array<Any>>()
            val videos = ArrayList<Array<Any>>()
        }
        override fun onCreate() = true
        /**
         * Selection and sort are ignored, and rows are chosen by whether the uri mentions video.
         * MatrixCursor.addRow throws when a row's length differs from the projected column count,
         * so each row holds one value per column the picker asks for, in its order.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                MatrixCursor(projection).apply { (if ("video" in uri.toString()) videos else pictures).forEach { addRow(it) } }
        /**
         * Read-only: type, insert, delete and update do nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /** A solid picture of this size written as PNG into dir, listed in the media store. */
        fun pictureInMediaStore(dir: File, width: Int, height: Int): File {
            val png = File(dir, "own.png")
            // Filled red so the shown sprite can be checked for red at a pixel.
            png.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MediaStore.pictures += arrayOf<Any>(png.path, "image/png", width, height, 1L, "DCIM")
            return png
        }

        /**
         * The picker that host started: taps its first item, follows the crop it starts for a picture (Done on the
         * whole frame) and hands its result back to host, as the system does.
         */
        fun pickFirst(host: Activity, crop: Boolean) {
            // The picker was started for a result; keeping its intent lets that result be routed
            // back to host below.
            val toPicker = shadowOf(host).nextStartedActivityForResult
            assertEquals(PictureSelectorActivity::class.java.name, toPicker.intent.component!!.className)
            val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, toPicker.intent).setup().get()
            Jobs.settle(800)
            // single() fails unless the picker shows exactly one list.
            Editor.item(lists(picker.window.decorView).single(), 0).performClick()
            if (crop) {
                val toCrop = shadowOf(picker).nextStartedActivityForResult
                val cropper = Robolectric.buildActivity(UCropActivity::class.java, toCrop.intent).setup().get()
                Jobs.settle(800)
                Jobs.withText(cropper.window.decorView, "Done")!!.performClick()
                // The cropper's result goes to the picker before the picker's own result is read
                // below.
                shadowOf(picker).receiveResult(toCrop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
            }
            Jobs.settle(800)
            shadowOf(host).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }

        /**
         * Collects the RecyclerViews under view depth-first; it does not look inside a
         * RecyclerView's own items.
         */
        fun lists(view: View): List<RecyclerView> = when (view) {
            is RecyclerView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    /**
     * Stands for device storage; JUnit deletes it after each test.
     */
    @get:Rule
    val device = TemporaryFolder()
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        MediaStore.pictures.clear()
        MediaStore.videos.clear()
        // "media" is MediaStore's authority, so the picker's queries reach the class above.
        Robolectric.setupContentProvider(MediaStore::class.java, "media")
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
    }

    /** The upload panel (tab 8 of the canvas) and a tap on its entry: 0 picture, 1 video. */
    private fun upload(entry: Int): CreativeActivity {
        val canvas = Editor.newProjectCanvas()
        // Tab 8 is the upload panel, and its fragment carries the tag "8".
        canvas.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(8)!!.select()
        Jobs.settle(500)
        val panel = canvas.childFragmentManager.findFragmentByTag("8")!!.requireView().findViewById<RecyclerView>(R.id.material_rv)
        Editor.item(panel, entry).performClick()
        return canvas.requireActivity() as CreativeActivity
    }

    /** 38: a device picture, through the picker and its crop, becomes an image sprite showing it. */
    @Test
    fun aPickedPictureBecomesAnImageSprite() {
        pictureInMediaStore(device.root, 320, 240)
        val editor = upload(0)
        pickFirst(editor, crop = true)
        Jobs.settle(800)
        val sprite = SceneEntitySetMgr.mScene.sprites.single() as ImageSprite
        val shown = BitmapFactory.decodeFile(CacheMgr.getFileLocalFilePath(sprite.url))
        // 320 by 240 is 4:3, about 1.333; cropping the whole frame must keep that within 0.02.
        assertEquals(4f / 3, shown.width / shown.height.toFloat(), 0.02f)
        // The red channel is scaled to 0..255, and the red fill must come through within 3.
        assertEquals(255f, Color.valueOf(shown.getPixel(1, 1)).red() * 255, 3f)
    }

    /** 38: a device video is transcoded to H.264 at 24 fps and becomes a video sprite (mediakit decodes its frames on MediaCodec: not here). */
    @Test
    fun aPickedVideoIsTranscodedAndBecomesAVideoSprite() {
        val mp4 = File(device.root, "own.mp4")
        // Makes a 2 s, 320 by 240, 30 fps MPEG-4 test clip; exit code 0 means ffmpeg succeeded.
        val made = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=30",
                "-c:v", "mpeg4", mp4.path).inheritIO().start().waitFor()
        assertEquals(0, made)
        // Same columns as a picture, plus the duration in ms: 2000, within the 20 s limit.
        MediaStore.videos += arrayOf<Any>(mp4.path, "video/mp4", 320, 240, 1L, "DCIM", 2_000L)
        // What the device's media framework tells of the file and of its copy in the cache: size, track, duration.
        val cached = CacheMgr.getFileLocalFilePath(mp4.path)
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        // Tracks go under both paths because a shadow answers only for a data source it was given;
        // KEY_DURATION is in microseconds, 2000000 for the 2 s clip.
        for (path in listOf(mp4.path, cached)) ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 320, 240).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000L) }, ByteArray(0))
        val editor = upload(1)
        pickFirst(editor, crop = false)
        // Waits at most 50 times 200 ms, 10 s in all, and stops waiting once a sprite is there.
        repeat(50) { if (SceneEntitySetMgr.mScene.sprites.isEmpty()) Jobs.settle(200) }
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=codec_name,r_frame_rate", "-of", "csv=p=0", cached).start()
        // ffprobe prints the codec and frame rate of the cached copy: H.264 at 24/1 fps.
        assertEquals("h264,24/1", probe.inputStream.bufferedReader().readText().trim())
        // The sprite keeps the original path, not the cache copy's.
        assertEquals(mp4.path, (SceneEntitySetMgr.mScene.sprites.single() as VideoSprite).url)
    }

    /** 38: the picker refuses a video over the 20 s the upload panel allows. */
    @Test
    fun aVideoOverTheLimitIsRefusedWithTheCodesMessage() {
        // 30000 ms is 30 s, over the 20 s limit.
        MediaStore.videos += arrayOf<Any>("/sdcard/DCIM/long.mp4", "video/mp4", 640, 360, 1L, "DCIM", 30_000L)
        val editor = upload(1)
        val toPicker = shadowOf(editor).nextStartedActivity
        assertEquals(PictureSelectorActivity::class.java.name, toPicker.component!!.className)
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, toPicker).setup().get()
        Jobs.settle(800)
        Editor.item(lists(picker.window.decorView).single(), 0).performClick()
        Jobs.settle(200)
        assertEquals("Videos over 20 s cannot be chosen", ShadowToast.getTextOfLatestToast())
        // The picker stays open and no sprite is added.
        assertFalse(picker.isFinishing)
        assertEquals(0, SceneEntitySetMgr.mScene.sprites.size)
    }
}
