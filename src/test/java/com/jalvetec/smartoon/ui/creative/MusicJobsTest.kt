/*
 * Runs the editor's music screen under Robolectric against a stub server, checking library music,
 * device music, uploaded music and a recorded voice-over. Every media player is given a fixed
 * duration, the microphone is replaced by a synthetic source, and the media store is replaced by
 * test providers. musicScreen opens a template and starts the music screen from it. myMusic goes
 * one step further to the user's music screen, and returnTo hands that screen's result back.
 * Controllers built this way are kept in screens so teardown can destroy them before the editor is
 * closed and the server stopped.
 */
package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.music.MusicActivity
import com.jalvetec.smartoon.ui.creative.music.MusicLibraryActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import android.Manifest
import android.widget.SeekBar
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.smartoon.ui.creative.music.RecordActivity
import com.jalvetec.smartoon.ui.creative.music.CloudMusicFragment
import com.jalvetec.smartoon.ui.creative.music.LocalMusicFragment
import com.jalvetec.smartoon.ui.creative.music.MyMusicActivity
import com.jalvetec.smartoon.ui.share.ShareCenterJobsTest
import com.jalvetec.smartoon.ui.share.UploadShareMgr
import com.jalvetec.business.data.UploadCloudData
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Background music and voice-over: library, own and device music set, deleted; a voice recorded, its volume set, deleted. */
@RunWith(RobolectricTestRunner::class)
class MusicJobsTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        // MediaInfo takes a duration of 2000 ms and a preparation delay of 0, so every file played
        // looks two seconds long and is ready at once. This is the 2000 that the uploaded song's
        // end time and its "00:02" label are checked against.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    /**
     * Every activity controller the helpers build goes here, so teardown reaches the screens a
     * test leaves open.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun stop() {
        // runCatching around each controller lets teardown go on when one is already destroyed.
        // The audio source is cleared afterwards so the next test starts with no microphone left
        // over.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        Editor.closeAll()
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun libraryMusicIsFetchedUsedAndDeleted() {
        val music = musicScreen("t-v1").get()
        Editor.assertWholeFrame(music.findViewById(R.id.preview), music.findViewById(R.id.previewParentLayout))
        music.findViewById<View>(R.id.item_music).performClick()
        // The request is kept so the same intent can be answered with receiveResult once the
        // library screen has finished.
        val toLibrary = shadowOf(music).nextStartedActivityForResult
        assertEquals(MusicLibraryActivity::class.java.name, toLibrary.intent.component!!.className)
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java, toLibrary.intent).setup().get()
        Jobs.settle(1500)
        val page = library.findViewById<ViewPager>(R.id.material_viewpager)
        val list = findList(page)
        val row = Editor.item(list, 0)
        row.findViewById<View>(R.id.btn_action).performClick()
        Jobs.settle(1500)
        // The row is taken from the list again instead of reusing row, so the second click hits
        // the view now bound at position 0. The asserts below show that this second click ends the
        // library screen.
        Editor.item(list, 0).findViewById<View>(R.id.btn_action).performClick()
        Jobs.settle(300)
        assertTrue(library.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(library).resultCode)
        assertEquals("m-music-a", SceneEntitySetMgr.getMusicSound()!!.resourceId)

        // The two activities are built separately, so the library's result does not reach the
        // music screen by itself. The saved request is answered here with RESULT_OK and no data.
        shadowOf(music).receiveResult(toLibrary.intent, Activity.RESULT_OK, null)
        Jobs.settle(500)
        music.findViewById<View>(R.id.btnMusicDelete).performClick()
        // The music is gone only after the confirmation dialog is answered with the delete label.
        Editor.answer(music.supportFragmentManager, music.getString(R.string.delete))
        assertFalse(SceneEntitySetMgr.hasMusic())
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun voiceIsRecordedFromTheMicrophoneUsedAtItsVolumeAndDeleted() {
        // The microphone: a steady tone of sample value 1000, given at the rate a real one would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each 16-bit sample is written little-endian: the low byte is 1000 and 0xff =
                // 232, the high byte is 1000 shr 8 = 3, and 3 × 256 + 232 = 1000. The loop steps
                // by 2, so size is taken to be even.
                for (i in offset until offset + size step 2) { data[i] = (1000 and 0xff).toByte(); data[i + 1] = (1000 shr 8).toByte() }
                // Sleeping size / 88 ms paces the reads, so a read of 8800 bytes takes 100 ms
                // instead of returning at once.
                Thread.sleep(size / 88L)
                return size
            }
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val music = musicScreen().get()
        // Issue 27: with the volume controls shown, the horizontal preview still shows its whole frame.
        music.findViewById<View>(R.id.btnMusicEdit).performClick()
        Jobs.settle(100)
        Editor.assertWholeFrame(music.findViewById(R.id.preview), music.findViewById(R.id.previewParentLayout))
        music.findViewById<View>(R.id.btnSettingVolumeComplete).performClick()
        music.findViewById<View>(R.id.item_record).performClick()
        val toRecord = shadowOf(music).nextStartedActivityForResult
        assertEquals(RecordActivity::class.java.name, toRecord.intent.component!!.className)
        val record = Robolectric.buildActivity(RecordActivity::class.java, toRecord.intent).setup().get()
        // After the 3 s count-down the recording runs with the preview and ends when the preview does.
        val use = record.findViewById<View>(R.id.btnUseRecord)
        // Paused while recording, it offers to quit or to go on; it goes on.
        val pause = record.findViewById<View>(R.id.btnPauseRecord)
        // Polls for at most 60 rounds of Jobs.settle(100), settling only while the pause button is
        // hidden, which gives the count-down time to end. The loop itself never fails; the click
        // and the visibility check after it do.
        repeat(60) { if (pause.visibility != View.VISIBLE) Jobs.settle(100) }
        pause.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
                listOf(R.id.btnQuit, R.id.btnContinueRecord, R.id.btnPauseRecord).map { record.findViewById<View>(it).visibility })
        record.findViewById<View>(R.id.btnContinueRecord).performClick()
        // The same polling runs for up to 100 rounds, until the use button appears at the end of
        // the recording.
        repeat(100) { if (use.visibility != View.VISIBLE) Jobs.settle(100) }
        // Issue 27: through the recording's states the horizontal preview still shows its whole frame.
        Editor.assertWholeFrame(record.findViewById(R.id.preview), record.findViewById(R.id.previewLayout))
        // The recording's path comes from the current template's id.
        val wav = File(CacheMgr.getRecordFileAbsolutePath(SceneEntitySetMgr.mTemplateModel.id)).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        assertTrue(wav.size > 46)
        // A canonical WAV header is 44 bytes, so bytes 44 and 45 hold the first sample. Joined
        // little-endian, they must give the 1000 the source wrote, and the size check above makes
        // sure both bytes exist.
        assertEquals(1000, (wav[44].toInt() and 0xff) or (wav[45].toInt() shl 8))
        record.findViewById<View>(R.id.btnUseRecord).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(record).resultCode)
        assertTrue(SceneEntitySetMgr.hasRecord())

        shadowOf(music).receiveResult(toRecord.intent, Activity.RESULT_OK, null)
        Jobs.settle(300)
        music.findViewById<View>(R.id.btnRecordEdit).performClick()
        // Setting progress directly moves the bar to 35. The assert after the complete button
        // shows that the value reaches the record sound.
        music.findViewById<SeekBar>(R.id.recordVolumeSeekBar).progress = 35
        music.findViewById<View>(R.id.btnSettingVolumeComplete).performClick()
        assertEquals(35, SceneEntitySetMgr.getRecordSound()!!.volume)

        // The path is read before deleting, because the file check below needs it once the record
        // sound is gone.
        val path = SceneEntitySetMgr.getRecordSound()!!.url!!
        music.findViewById<View>(R.id.btnRecordDelete).performClick()
        Editor.answer(music.supportFragmentManager, music.getString(R.string.delete))
        assertFalse(SceneEntitySetMgr.hasRecord())
        assertFalse(File(path).exists())
    }

    // Own music: a song uploaded as the share centre does it is listed under cloud music, downloaded, used.
    @Test
    fun ownUploadedMusicIsDownloadedAndUsed() {
        val song = mp3("own.mp3")
        // The upload's 2000 matches the players' duration, and the row below shows it as "00:02".
        UploadShareMgr.getInstance().addUpload(UploadCloudData(song.path, 2000, name = "Own Song", musicType = 0))
        Jobs.settle(1000)
        val (music, toMine, mine) = myMusic()
        val page = page(mine.get(), CloudMusicFragment::class.java)
        val row = Editor.item(page.findViewById(R.id.rv), 0)
        assertEquals("Own Song", row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("00:02", row.findViewById<TextView>(R.id.tv_time).text.toString())
        // Jobs.withText returning null means the page shows no view with that text once the row is
        // listed.
        assertEquals(null, Jobs.withText(page, "暂无数据"))
        row.findViewById<View>(R.id.btn_action).performClick()
        Jobs.settle(1000)
        // The first row is fetched again for the second click, and the next line shows that this
        // click sets the song as the scene's music.
        Editor.item(page.findViewById(R.id.rv), 0).findViewById<View>(R.id.btn_action).performClick()
        val sound = SceneEntitySetMgr.getMusicSound()!!
        // The cached copy found through the sound's url must equal the uploaded file byte for
        // byte.
        assertEquals(song.readBytes().toList(), File(CacheMgr.getAudioFilePath(sound.url)).readBytes().toList())
        assertEquals(2000, sound.endTime)
        returnTo(music, toMine, mine, "Own Song")
    }

    // Device music: a song of the media store, listed under local music, used.
    @Test
    fun deviceMusicIsUsed() {
        val song = mp3("device.mp3")
        // A single media store row; its path and title are the ones the later checks expect in the
        // scene's music.
        ShareCenterJobsTest.DeviceMusic.songs = listOf(arrayOf(7L, "1", song.path, "Device Song", "Ann", 3, 2000L))
        // The provider is registered under the real MediaStore authority, so queries made on that
        // authority reach this table.
        Robolectric.setupContentProvider(ShareCenterJobsTest.DeviceMusic::class.java, MediaStore.AUTHORITY)
        val (music, toMine, mine) = myMusic()
        mine.get().findViewById<View>(R.id.tab_local_music).performClick()
        Jobs.settle(300)
        val page = page(mine.get(), LocalMusicFragment::class.java)
        val row = Editor.item(page.findViewById(R.id.rv), 0)
        assertEquals("Device Song", row.findViewById<TextView>(R.id.tv_title).text.toString())
        row.findViewById<View>(R.id.btn_action).performClick()
        assertEquals(song.path, SceneEntitySetMgr.getMusicSound()!!.url)
        // The template model must hold exactly one sound, titled after the device song.
        assertEquals(listOf("Device Song"), SceneEntitySetMgr.mTemplateModel.sound!!.map { it.title })
        returnTo(music, toMine, mine, "Device Song")
    }

    /** A short tone (Debian's ffmpeg) as an MP3 on the device's storage. */
    private fun mp3(name: String) = File(Environment.getExternalStorageDirectory(), "Music/$name").apply {
        parentFile.mkdirs()
        // ffmpeg must be on the path. It writes a two-second sine tone from its lavfi source, -y
        // overwrites a file left by an earlier run, and a non-zero exit fails the test here.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2", path).start().waitFor())
    }

    /** A template opened in the editor, and the music screen its music button starts. */
    private fun musicScreen(template: String = "t-h2"): ActivityController<MusicActivity> {
        val editor = Editor.openTemplate(template)
        editor.findViewById<View>(R.id.btn_scenes_music).performClick()
        // The music screen is built from the intent the editor just started, and it is recorded in
        // screens for teardown before it settles.
        return Robolectric.buildActivity(MusicActivity::class.java, shadowOf(editor).nextStartedActivity).setup()
                .also { screens += it; Jobs.settle(500) }
    }

    /** The editor's music screen and, from its upload row, the user's music screen. */
    private fun myMusic(): Triple<ActivityController<MusicActivity>, Intent, ActivityController<MyMusicActivity>> {
        val music = musicScreen()
        music.get().findViewById<View>(R.id.item_upload).performClick()
        val toMine = shadowOf(music.get()).nextStartedActivityForResult.intent
        assertEquals(MyMusicActivity::class.java.name, toMine.component!!.className)
        // Pausing the music screen puts it behind the user's music screen; returnTo resumes it
        // after handing over the result.
        music.pause()
        val mine = Robolectric.buildActivity(MyMusicActivity::class.java, toMine).setup().also { screens += it }
        Jobs.settle(1000)
        return Triple(music, toMine, mine)
    }

    /**
     * Takes the first attached fragment of the given class; first throws NoSuchElementException
     * when there is none.
     */
    private fun page(mine: MyMusicActivity, type: Class<out Fragment>) = mine.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()

    /** The picked song ends the user's music screen; the music screen shows it. */
    private fun returnTo(music: ActivityController<MusicActivity>, toMine: Intent, mine: ActivityController<MyMusicActivity>, title: String) {
        assertTrue(mine.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(mine.get()).resultCode)
        // The result is delivered before resume, so the title is read only after the music screen
        // has handled the result.
        shadowOf(music.get()).receiveResult(toMine, Activity.RESULT_OK, null)
        music.resume()
        assertEquals(title, music.get().findViewById<TextView>(R.id.tv_music).text.toString())
    }

    /**
     * Depth-first search for the first RecyclerView. A leaf that is not a list throws, and
     * runCatching turns that into null so later siblings are still tried. firstNotNullOf throws
     * again when no child holds a list, so the caller gets NoSuchElementException.
     */
    private fun findList(view: View): RecyclerView = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { i -> runCatching { findList(view.getChildAt(i)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
