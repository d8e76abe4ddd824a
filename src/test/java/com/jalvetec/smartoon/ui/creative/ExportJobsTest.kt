package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.addScene
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.getUserKey
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.path
import com.jalvetec.laihuabase.render.RenderingService
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.creative.util.getGalleryPath
import com.jalvetec.smartoon.ui.share.CustomShareActivity
import com.jalvetec.stubserver.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.UUID

/** Export, publish and what follows the export, from the editor's export button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportJobsTest {

    private lateinit var server: StubServer
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun startServer() {
        server = Jobs.server()
        // the device's shared storage, where the gallery copy goes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Open screens stay subscribed to the app's bus: close them before the next test renders. */
    @After
    fun stop() {
        close()
        runCatching { server.stop() }
    }

    private fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** A new project of scenes of these durations (s) on a dark background, opened in the editor; its export button pressed. */
    private fun publishScreen(vararg durations: Float): PublishActivity {
        SceneEntitySetMgr.createNewModel(1, false, ValueOf.TemplateOptimized.vertical)
        val model = SceneEntitySetMgr.mTemplateModel
        while (model.scenes.size < durations.size) model.addScene()
        model.scenes.forEachIndexed { i, scene ->
            scene.duration = durations[i]
            scene.background = Background(color = "#203040")
        }
        val editor = open(CreativeActivity::class.java, Intent())
        Jobs.settle(300)
        editor.findViewById<View>(R.id.btn_scenes_post).performClick()
        val toPublish = shadowOf(editor).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, toPublish.component!!.className)
        return open(PublishActivity::class.java, toPublish)
    }

    /** Presses export and returns the render request the screen sends to RenderingService. */
    private fun exportRequest(publish: PublishActivity): Intent {
        publish.findViewById<View>(R.id.btn_post_work).performClick()
        Jobs.settle(200)
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RenderingService::class.java.name, request.component!!.className)
        return request
    }

    /** Exports through RenderingService and waits for the screen to react: the next screen it starts, if any. */
    private fun export(publish: PublishActivity, settleUntil: () -> Boolean = { false }): Intent? {
        Robolectric.buildService(RenderingService::class.java, exportRequest(publish)).create().startCommand(0, 1)
        var next: Intent? = null
        val until = System.currentTimeMillis() + 60000
        while (next == null && !settleUntil() && System.currentTimeMillis() < until) {
            Jobs.settle(200)
            next = shadowOf(publish).nextStartedActivity
        }
        return next
    }

    /** width,height,frames,duration of the MP4, as ffprobe reads it. */
    private fun probe(video: String): String {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,nb_read_frames:format=duration", "-of", "csv=p=0", video).start()
        return p.inputStream.bufferedReader().readText().trim().replace('\n', ',').also { p.waitFor() }
    }

    /** Brightest grey level in the bottom tenth of the video's last frame, where the watermark strip goes. */
    private fun bottomStripMax(video: String): Int {
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-sseof", "-0.2", "-i", video, "-vf", "crop=720:128:0:1152",
                "-vframes", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start()
        return p.inputStream.readBytes().also { p.waitFor() }.maxOf { it.toInt() and 0xff }
    }

    private fun dialogTexts(activity: Activity): List<String> =
            (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                    .flatMap { d -> d.dialog?.window?.decorView?.let { Jobs.texts(it) } ?: emptyList() }

    private fun dialogView(activity: Activity, id: Int): View =
            (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                    .mapNotNull { (it.dialog?.window?.decorView ?: it.view)?.findViewById<View>(id) }.first()

    private fun fetch(path: String): ByteArray =
            OkHttpClient().newCall(Request.Builder().url(server.url() + path).build()).execute().body()!!.bytes()

    /** The test's own call: the stored account becomes a VIP's (the server's stays as it was). */
    private fun makeVip() {
        AccountMgr.saveAccountInfo(AccountMgr.getAccountInfo()!!.copy(levelType = 1))
    }

    // Export (title, own cover) and publishing; rules: the frame count follows the scenes' durations, the watermark is drawn without VIP.
    @Test
    fun exportRendersTheMp4ThenUploadsAndPublishesIt() {
        Jobs.logIn()
        val publish = publishScreen(1f, 2f)
        publish.findViewById<EditText>(R.id.edit_post_work_title).setText("My film")
        // a cover of the user's own: the list's last slot, the picker and its crop
        UploadJobsTest.MediaStore.pictures.clear()
        Robolectric.setupContentProvider(UploadJobsTest.MediaStore::class.java, "media")
        UploadJobsTest.pictureInMediaStore(publish.cacheDir, 90, 160)
        val covers = publish.findViewById<RecyclerView>(R.id.rv_post_work_thumbnail)
        covers.scrollToPosition(covers.adapter!!.itemCount - 1)
        Editor.item(covers, covers.adapter!!.itemCount - 1).performClick()
        UploadJobsTest.pickFirst(publish, crop = true)
        while (shadowOf(publish).nextStartedActivity != null) Unit // the picker and its crop, followed above
        val share = export(publish)!!
        assertEquals(VideoShareActivity::class.java.name, share.component!!.className)

        // the MP4: 720x1280, (1 s + 2 s) x 25 fps frames, 3 s long; the watermark in its bottom strip
        val path = share.getStringExtra("videoPath")!!
        assertEquals("720,1280,75,3.000000", probe(path))
        assertTrue(bottomStripMax(path) > 120)
        // copied to the gallery
        val gallery = File(getGalleryPath(share.getStringExtra("galleryVideoTitle")!!, share.getStringExtra("galleryVideoId")!!))
        assertEquals(File(path).length(), gallery.length())

        // the server lists the published work (to the public square, as the screen offers) with the uploaded
        // video and cover; the local path is kept under the server's video id
        val videoId = share.getStringExtra("videoId")!!
        val work = Jobs.get(server, "user/video?pIndex=1&sOfPage=20", AccountUtils.getCookieString()).asJsonArray
                .map { it.asJsonObject }.single { it["id"].asString == videoId }
        assertEquals("My film", work["title"].asString)
        assertEquals(1, work["shareToSquare"].asInt)
        assertEquals(share.getStringExtra("videoUrl"), work["url"].asString)
        assertEquals(File(path).length(), fetch(work["url"].asString).size.toLong())
        assertEquals(share.getStringExtra("thumbnailPath"), work["thumbnailUrl"].asString)
        val cover = fetch(work["thumbnailUrl"].asString).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(Color.valueOf(cover.getPixel(cover.width / 2, cover.height / 2)).red() > 0.9f)
        assertEquals(path, SPUtils.getString(getUserKey("video_local") + videoId, ""))
    }

    // Rules: no watermark for a VIP who removes it; the render queue runs two exports one after the other.
    @Test
    fun vipRemovesTheWatermarkAndQueuedExportsRenderInTurn() {
        Jobs.logIn()
        val plain = publishScreen(1f)
        val plainBox = plain.findViewById<CheckBox>(R.id.cb_allow_watermark)
        plainBox.performClick()
        assertFalse(plainBox.isChecked)
        val first = exportRequest(plain)

        makeVip()
        val vip = publishScreen(2f)
        vip.findViewById<CheckBox>(R.id.cb_allow_watermark).performClick()
        val second = exportRequest(vip)
        close()

        val events = ArrayList<String>()
        val done = HashMap<String, String>()
        val listener = object {
            @Subscribe
            fun onRender(event: RenderUpdateEvent) {
                synchronized(events) {
                    if (event.isFinish) {
                        val path = event.bundle!!.getString("videoFilePath")!!
                        done[path] = probe(path)
                        events += "end ${event.workId}"
                    } else if (events.lastOrNull() != "frames ${event.workId}") {
                        events += "frames ${event.workId}"
                    }
                }
            }
        }
        RxBus.getDefault().register(listener)
        try {
            val service = Robolectric.buildService(RenderingService::class.java).create()
            service.withIntent(first).startCommand(0, 1)
            service.withIntent(second).startCommand(0, 2)
            val until = System.currentTimeMillis() + 60000
            while (synchronized(events) { events.count { it.startsWith("end") } } < 2 && System.currentTimeMillis() < until) {
                Thread.sleep(200)
            }
        } finally {
            RxBus.getDefault().unregister(listener)
        }
        // each export renders whole before the next begins: its frames, its end, then the next one's
        assertEquals(listOf("frames", "end", "frames", "end"), events.map { it.substringBefore(' ') })
        val ends = events.filter { it.startsWith("end") }.map { it.substringAfter(' ') }
        assertTrue(first.getStringExtra("TCreativeModel")!!.contains(ends[0]))
        val (plainVideo, vipVideo) = ends.map { id -> done.keys.single { it.contains(id) } }
        assertEquals("720,1280,25,1.000000", done[plainVideo])
        assertEquals("720,1280,50,2.000000", done[vipVideo])
        // the bottom strip: the watermark's white over the dark background without VIP, the background alone with it
        assertTrue(bottomStripMax(plainVideo) > 120)
        assertTrue(bottomStripMax(vipVideo) < 80)
    }

    // A VIP's export without the watermark uses up one of the watermark-free exports the server counts.
    @Test
    fun exportWithoutTheWatermarkReducesTheServersCount() {
        Jobs.logIn() // two watermark-free exports left on the stand-in
        makeVip()
        val publish = publishScreen(1f)
        publish.findViewById<CheckBox>(R.id.cb_allow_watermark).performClick()
        publish.findViewById<CheckBox>(R.id.cb_save_gallery).isChecked = false
        assertEquals(VideoShareActivity::class.java.name, export(publish)!!.component!!.className)
        Jobs.settle(200)
        assertEquals(1, Jobs.get(server, "user/info", AccountUtils.getCookieString()).asJsonObject["appNonWatermark"].asInt)
        assertEquals(1, AccountMgr.getAccountInfo()!!.appNonWatermark)
    }

    // Rule: an animation whose file is not in the cache fails the export with a retry, as a missing picture does.
    @Test
    fun anAnimationWithoutItsFileFailsTheExport() {
        Jobs.logIn()
        val publish = publishScreen(1f)
        SceneEntitySetMgr.mTemplateModel.scenes[0].sprites += LottieSprite("res/lottie/none.json", "m-none", 10,
                Outward(0f, 0f, 100f, 100f, 0f, 100, false), 0, TransformEffect(ValueOf.ElementsAniType.none, 1f), SpriteLocalData())
        val failed = publish.getString(R.string.render_video_failure)
        assertNull(export(publish) { failed in dialogTexts(publish) })
        assertTrue(dialogTexts(publish).containsAll(listOf(failed, publish.getString(R.string.try_again))))
    }

    // Music and voice-over at export: the library music and the recorded voice are mixed (FFmpegKit) into the MP4's audio.
    @Test
    fun exportMixesTheMusicAndTheVoiceIntoTheVideo() {
        Jobs.logIn()
        val publish = publishScreen(2f)
        val model = SceneEntitySetMgr.mTemplateModel
        // the music as the library sets it, its file downloaded to the audio cache; a 1 s voice as the recording leaves it
        val music = Sound("m-music-a", "res/audio/tune_a.mp3", 0, 2000, ValueOf.SoundType.background, "Tune A", true, 80)
        File(music.path).apply { parentFile!!.mkdirs() }.writeBytes(fetch(music.url))
        val voice = Sound(UUID.randomUUID().toString(), CacheMgr.getRecordFileAbsolutePath(model.id), 0, 1000, ValueOf.SoundType.common, "", false, 80)
        File(voice.url).parentFile!!.mkdirs()
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", voice.url).start().waitFor()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(voice.url),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 1000000L) }, ByteArray(0))
        model.sound = arrayListOf(music, voice)

        val video = export(publish)!!.getStringExtra("videoPath")!!
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration", "-of", "csv=p=0", video).start()
        val streams = p.inputStream.bufferedReader().readLines().associate { it.substringBefore(',') to it.substringAfter(',').toDouble() }
        assertEquals(2.0, streams["video"]!!, 0.01)
        assertEquals(2.0, streams["audio"]!!, 0.1)
    }

    // Saving a draft from the export screen: its save button keeps the project as a draft under the typed title.
    @Test
    fun theSaveButtonKeepsADraftUnderTheTypedTitle() {
        Jobs.logIn()
        val publish = publishScreen(1f)
        publish.findViewById<EditText>(R.id.edit_post_work_title).setText("My draft")
        publish.findViewById<View>(R.id.tv_topback_right).performClick()
        Jobs.settle(500)
        assertEquals(publish.getString(R.string.save_to_draft_success), ShadowToast.getTextOfLatestToast())
        val draft = DaoManager.getInstance().session.draftEntityDao.load(SceneEntitySetMgr.mTemplateModel.id)
        assertEquals("My draft", draft.title)
        assertTrue(File(draft.templateJsonPath).readText().contains("My draft"))
    }

    // Rule: a failed upload leaves the local video, copies it to the gallery and shows the code's error with a retry.
    @Test
    fun failedUploadKeepsTheVideoAndOffersARetry() {
        Jobs.logIn()
        val publish = publishScreen(1f)
        publish.findViewById<CheckBox>(R.id.cb_save_gallery).isChecked = false
        server.stop()
        val failed = publish.getString(R.string.upload_video_failure_save_to_gallery)
        assertNull(export(publish) { failed in dialogTexts(publish) })
        assertTrue(dialogTexts(publish).containsAll(listOf(failed, publish.getString(R.string.retry_upload))))
        assertTrue(ShadowToast.showedToast(publish.getString(R.string.upload_video_failure)))
        val video = StorageConstants.getWorkVideoPath(SceneEntitySetMgr.mTemplateModel.id)
        assertEquals("720,1280,25,1.000000", probe(video))
        val gallery = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).listFiles()!!.toList()
        assertEquals(listOf(File(video).length()), gallery.map { it.length() })
    }

    // After the export (and publishing without the public square): the rate-the-app prompt, share by link, save to gallery, competition entry, personalised share (VIP).
    @Test
    fun afterTheExportTheVideoIsSavedEnteredInTheCompetitionAndShared() {
        Jobs.logIn()
        // the share screen offers the competition once its config is loaded; no screen of the first commit asks for it
        CompetitionMgr.requestCompetitionInfo()
        val publish = publishScreen(1f)
        publish.findViewById<CheckBox>(R.id.cb_save_gallery).isChecked = false
        // published this time without the public square, which the screen explains
        publish.findViewById<CheckBox>(R.id.cb_allow_show).performClick()
        Jobs.settle(100)
        assertTrue(publish.getString(R.string.publish_allow_show_tips) in dialogTexts(publish))
        val toShare = export(publish)!!
        val cookie = AccountUtils.getCookieString()
        val work = Jobs.get(server, "user/video?pIndex=1&sOfPage=20", cookie).asJsonArray.single().asJsonObject
        assertEquals(0, work["shareToSquare"].asInt)
        val share = open(VideoShareActivity::class.java, toShare)
        Jobs.settle(500)

        // the rate-the-app prompt shows at once; rating opens the store
        dialogView(share, R.id.tv_get_score_ok).performClick()
        assertEquals("market://details?id=" + share.packageName, shadowOf(share).nextStartedActivity.dataString)

        // shared by its link from the share bar (the copy row; the other rows are share targets)
        share.findViewById<View>(R.id.copy_tv).performClick()
        Jobs.settle(100)
        val clipboard = share.getSystemService(android.content.ClipboardManager::class.java)
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("videoId=" + toShare.getStringExtra("videoId")))

        share.findViewById<View>(R.id.tv_video_share_save_to_gallery).performClick()
        Jobs.settle(300)
        val video = File(toShare.getStringExtra("videoPath")!!)
        val gallery = File(getGalleryPath(toShare.getStringExtra("galleryVideoTitle")!!, toShare.getStringExtra("galleryVideoId")!!))
        assertEquals(video.length(), gallery.length())
        assertTrue(share.getString(R.string.save_video_success) in dialogTexts(share))

        // entered in the running competition; the dialog leads to my entries
        share.findViewById<View>(R.id.btn_competition).performClick()
        Jobs.settle(500)
        val entries = Jobs.get(server, "user/activitywork?activityId=1&pIndex=1&sOfPage=20", cookie).asJsonArray
        assertEquals(listOf(toShare.getStringExtra("videoId")), entries.map { it.asJsonObject["videoId"].asString })
        val dialogs = (share as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        dialogs.firstNotNullOf { d -> d.dialog?.window?.decorView?.let { Jobs.withText(it, "查看投稿进度") } }.performClick()
        Jobs.settle(100)
        assertEquals(MineCompetitionActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)

        // the personalised share is for VIPs: the VIP offer first, the share page once VIP
        share.findViewById<View>(R.id.tv_share_individuation).performClick()
        Jobs.settle(200)
        assertNull(shadowOf(share).nextStartedActivity)
        assertTrue(dialogView(share, R.id.tv_ok).isShown)
        makeVip()
        share.findViewById<View>(R.id.tv_share_individuation).performClick()
        assertEquals(CustomShareActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
    }
}
