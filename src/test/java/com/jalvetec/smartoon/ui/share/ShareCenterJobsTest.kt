/*
 * Covers the share centre's upload flows against a stub server. Pictures and videos are picked
 * through the picture selector, audio is recorded through a shadowed microphone, and music is read
 * from a fake media store. Each flow ends by querying the user's listings on the server with the
 * session cookie, so the checks rest on what was stored, not only on what the screens show. The
 * file manager is opened on its four pages, and pageList lays a page's list out by hand so its
 * rows exist to be clicked. Setup fixes the media player's reported duration, and teardown clears
 * the recording source.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.Intent
import android.database.MatrixCursor
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.PictureSelectorActivity
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.share.manager.ManagerFileActivity
import com.jalvetec.smartoon.ui.share.manager.MgrPreviewActivity
import com.jalvetec.smartoon.ui.share.music.LocalMusicActivity
import com.jalvetec.smartoon.ui.share.record.EditRecordFileNameActivity
import com.jalvetec.smartoon.ui.share.record.RecordActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The share centre: uploads with progress and retry, the file manager, recording, local music. */
@RunWith(RobolectricTestRunner::class)
class ShareCenterJobsTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Jobs.server()
        // Every media file the shadowed player opens reports a 3000 ms duration, so playback here
        // does not depend on the file's bytes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @After
    fun tearDown() {
        // The recording source is held statically by ShadowAudioRecord, so it is cleared to keep
        // one test's microphone out of the next.
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    /**
     * Reads one of the logged-in user's listings from the stub server and returns its entries as
     * JSON objects; it needs a logged-in session, since the cookie comes from AccountUtils.
     */
    private fun mine(path: String) = Jobs.get(server, path, AccountUtils.getCookieString()).asJsonArray.map { it.asJsonObject }

    /**
     * Creates the parent folders and fills the file with the bytes 0, 1, 2 and so on, so the file
     * exists with a known size of 64 bytes unless a size is given.
     */
    private fun file(name: String, bytes: Int = 64) = File(Environment.getExternalStorageDirectory(), name).apply {
        parentFile.mkdirs()
        writeBytes(ByteArray(bytes) { it.toByte() })
    }

    private fun shareCenter() = Robolectric.buildActivity(ShareCenterActivity::class.java).setup().get()

    // A logged-out user is sent to log in; the picked pictures and videos upload with progress, a failure can be retried.
    // The file manager lists them; several chosen and deleted are gone from the list and the server; a tap previews.
    @Test
    fun uploadsThenManagesFiles() {
        // With the account cleared, the upload button must start the login screen instead of the
        // picker.
        AccountUtils.clearAccountInfo()
        val out = shareCenter()
        out.findViewById<View>(R.id.tv_share_center_upload_pic).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)

        Jobs.logIn()
        // Going through the Mine tab checks that this entry starts ShareCenterActivity; the centre
        // is then built from that intent.
        val main = Robolectric.buildActivity(com.jalvetec.smartoon.ui.main.MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_mine).performClick()
        Jobs.settle(300)
        main.findViewById<View>(R.id.mine_share_center_tv).performClick()
        val toCenter = shadowOf(main).nextStartedActivity
        assertEquals(ShareCenterActivity::class.java.name, toCenter.component!!.className)
        val center = Robolectric.buildActivity(ShareCenterActivity::class.java, toCenter).setup().get()
        center.findViewById<View>(R.id.tv_share_center_upload_pic).performClick()
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(center).nextStartedActivity.component!!.className)
        val pic = file("DCIM/cat.png")
        val video = file("DCIM/walk.mp4")
        // late.png is picked but not yet written, so its upload fails while the picture and the
        // video succeed.
        val late = File(Environment.getExternalStorageDirectory(), "DCIM/late.png")
        val picked = arrayListOf(LocalMedia(pic.path, 0, 1, "image/png", 10, 10),
                LocalMedia(video.path, 4000, 2, "video/mp4", 16, 9), LocalMedia(late.path, 0, 1, "image/png", 10, 10))
        // Delivers the three files as the picker's result, as if the user had chosen them.
        shadowOf(center).receiveResult(Intent(center, PictureSelectorActivity::class.java), Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(PictureSelector.EXTRA_RESULT_SELECTION, picked))
        Jobs.settle(1500)
        // With one of the three files missing, the centre must show the text "上传失败(1)", and the
        // server holds only the one picture that existed.
        assertTrue(Jobs.texts(center.window.decorView).toString(), Jobs.withText(center.window.decorView, "上传失败(1)") != null)
        assertEquals(1, mine("user/pic").size)
        // The missing file is written now so the retry can find it. The retry sends only what
        // failed, so pictures go from 1 to 2 and the video stays single.
        late.parentFile.mkdirs()
        late.writeBytes(ByteArray(32) { 7 })
        center.findViewById<View>(R.id.btn_upload_failure_retry).performClick()
        Jobs.settle(1500)
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.tv_upload_success).visibility)
        assertEquals(2, mine("user/pic").size)
        assertEquals(1, mine("user/video?fileType=26").size)

        center.findViewById<View>(R.id.tv_share_center_manger_file).performClick()
        val toManager = shadowOf(center).nextStartedActivity
        assertEquals(ManagerFileActivity::class.java.name, toManager.component!!.className)
        val manager = Robolectric.buildActivity(ManagerFileActivity::class.java, toManager).setup().get()
        Jobs.settle(1500)
        // Page 0 is the pictures page, and its two rows are the two pictures uploaded above.
        val pics = pageList(manager, 0)
        assertEquals(2, pics.adapter!!.itemCount)
        pics.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(MgrPreviewActivity::class.java.name, shadowOf(manager).nextStartedActivity.component!!.className)

        manager.findViewById<View>(R.id.manager_file_choose_tv).performClick()
        // Choose mode shows a checkbox on each row, and checking rows 0 and 1 enables delete,
        // whose text then carries the count 2.
        for (i in 0..1) pageList(manager, 0).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.item_mgr_check).performClick()
        val del = manager.findViewById<android.widget.TextView>(R.id.manager_file_del_tv)
        assertTrue(del.text.toString(), del.isEnabled && del.text.contains("2"))
        Jobs.settle(600)
        // Deleting removes both pictures from the server, and the pictures page shows its
        // empty-state text while the video page still lists one video.
        del.performClick()
        Jobs.settle(1500)
        assertEquals(0, mine("user/pic").size)
        // The pictures page is found by its fragment type, and its root view is searched because
        // an empty page shows text instead of rows.
        val picsPage = manager.supportFragmentManager.fragments.first { it is com.jalvetec.smartoon.ui.share.manager.MgrPicFragment }.view!!
        assertTrue(Jobs.texts(picsPage).toString(), Jobs.withText(picsPage, "暂无数据") != null)
        // Moving the pager to page 1 brings up the videos page before pageList reads it.
        manager.findViewById<ViewPager>(R.id.manager_file_viewpager).currentItem = 1
        Jobs.settle(300)
        assertEquals(1, pageList(manager, 1).adapter!!.itemCount)
    }

    // Record (the microphone is a host: a steady source), listen, name the clip and upload it; it is listed under recordings.
    @Test
    fun recordsNamesAndListsAClip() {
        Jobs.logIn()
        // Each read sleeps one millisecond per 88 bytes and returns the full size, so a 4400-byte
        // buffer takes 50 ms. The recorder therefore gets a steady stream of data instead of an
        // instant one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 88L)
                return sizeInBytes
            }
        })
        val center = shareCenter()
        // This first tap comes before the permissions are granted, and the recorder is looked for
        // only after the second tap.
        center.findViewById<View>(R.id.tv_share_center_upload_record).performClick()
        shadowOf(center.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        center.findViewById<View>(R.id.tv_share_center_upload_record).performClick()
        Jobs.settle(300)
        var toRecord = shadowOf(center).nextStartedActivity
        // Other screens may have been started along the way, so started intents are drained until
        // the recorder's appears.
        while (toRecord != null && toRecord.component?.className != RecordActivity::class.java.name) toRecord = shadowOf(center).nextStartedActivity
        val record = Robolectric.buildActivity(RecordActivity::class.java, toRecord).setup().get()
        record.findViewById<View>(R.id.btn_start_record).performClick()
        // Recording runs for 4.5 seconds. While it runs btn_recording is shown, and tapping it
        // ends the recording, after which the state text reads the record-complete string.
        Jobs.settle(4500)
        assertEquals(View.VISIBLE, record.findViewById<View>(R.id.btn_recording).visibility)
        record.findViewById<View>(R.id.btn_recording).performClick()
        Jobs.settle(800)
        assertEquals(record.getString(R.string.record_complete), record.findViewById<android.widget.TextView>(R.id.tv_record_state).text.toString())
        record.findViewById<View>(R.id.btn_listen).performClick()
        Jobs.settle(300)
        // Next passes the saved clip's path to the naming screen under "filePath", and that file
        // must hold more than 44 bytes.
        record.findViewById<View>(R.id.btn_next).performClick()
        val toName = shadowOf(record).nextStartedActivity
        assertEquals(EditRecordFileNameActivity::class.java.name, toName.component!!.className)
        assertTrue(File(toName.getStringExtra("filePath")!!).length() > 44)

        val name = Robolectric.buildActivity(EditRecordFileNameActivity::class.java, toName).setup().get()
        // The field is set to "my_voice" and then "!" is appended, but the stored title is still
        // "my_voice", so the "!" never reaches the upload.
        name.findViewById<EditText>(R.id.et_name).apply { setText("my_voice") }.text.append("!")
        name.findViewById<View>(R.id.btn_upload).performClick()
        // Tapping upload finishes the naming screen at once, and the upload itself completes
        // during the pause that follows.
        assertTrue(name.isFinishing)
        Jobs.settle(1500)
        // Recordings are stored under musicType 1, and nothing goes under musicType 0, where
        // device music lands in uploadsMusicFromTheDevice.
        val records = mine("user/music?musicType=1")
        assertEquals(listOf("my_voice"), records.map { it["title"].asString })
        assertEquals(0, mine("user/music?musicType=0").size)

        val manager = Robolectric.buildActivity(ManagerFileActivity::class.java).setup().get()
        // Page 3 is the recordings page, and setting the pager there creates it so pageList can
        // find it.
        manager.findViewById<ViewPager>(R.id.manager_file_viewpager).currentItem = 3
        Jobs.settle(1500)
        assertTrue(Jobs.withText(pageList(manager, 3), "my_voice") != null)
    }

    // The device's music (MediaStore) is listed; one is chosen and uploaded as music with its title and singer.
    @Test
    fun uploadsMusicFromTheDevice() {
        Jobs.logIn()
        val song = file("Music/song.mp3", 256)
        // The values follow DeviceMusic's column order: id 1, is_music "1", the file's path,
        // title, artist, album id 3 and a duration of 61000 ms.
        DeviceMusic.songs = listOf(arrayOf(1L, "1", song.path, "Morning Song", "Ann", 3, 61000L))
        // Registers the fake provider under the media store's authority, so the app's audio query
        // reads these rows.
        Robolectric.setupContentProvider(DeviceMusic::class.java, MediaStore.AUTHORITY)
        val center = shareCenter()
        center.findViewById<View>(R.id.tv_share_center_upload_music).performClick()
        val toMusic = shadowOf(center).nextStartedActivity
        assertEquals(LocalMusicActivity::class.java.name, toMusic.component!!.className)
        val music = Robolectric.buildActivity(LocalMusicActivity::class.java, toMusic).setup().get()
        Jobs.settle(500)
        val row = Jobs.withText(music.window.decorView, "Morning Song")!!
        // 61000 ms is 61 seconds, which is shown as 01:01.
        assertTrue(Jobs.withText(music.window.decorView, "01:01") != null)
        // The title text sits inside its row, so the walk goes up through its parents to the view
        // with id item_music, which takes the click.
        generateSequence(row as View) { it.parent as? View }.first { it.id == R.id.item_music }.performClick()
        Jobs.settle(600)
        music.findViewById<View>(R.id.btn_upload).performClick()
        assertTrue(music.isFinishing)
        Jobs.settle(1500)
        val listed = mine("user/music?musicType=0")
        assertEquals(listOf("Morning Song"), listed.map { it["title"].asString })
        // The centre built earlier shows its success view, so the finished upload reports back to
        // the centre that is still open.
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.tv_upload_success).visibility)
    }

    /** The device's media store (a host): the audio rows it is given. */
    class DeviceMusic : android.content.ContentProvider() {
        /**
         * Set by a test before the provider is registered, and every query returns all of these
         * rows whatever its uri, selection or order.
         */
        companion object { var songs = listOf<Array<Any>>() }
        /**
         * Each row array must match these seven columns in number and order, or addRow throws.
         */
        override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_id", "is_music", "_data", "title", "artist", "album_id", "duration")).apply { songs.forEach { addRow(it) } }
        override fun onCreate() = true
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Pages are matched by fragment class: 0 is pictures, 1 videos, 2 music and 3 recordings. A
     * page that has not been created yet makes first throw.
     */
    private fun pageList(manager: ManagerFileActivity, page: Int): RecyclerView {
        val fragment = manager.supportFragmentManager.fragments.filterIsInstance<com.jalvetec.smartoon.ui.share.manager.AbsManagerFragment>()
                .first { it.javaClass == listOf(com.jalvetec.smartoon.ui.share.manager.MgrPicFragment::class.java,
                        com.jalvetec.smartoon.ui.share.manager.MgrVideoFragment::class.java,
                        com.jalvetec.smartoon.ui.share.manager.MgrMusicFragment::class.java,
                        com.jalvetec.smartoon.ui.share.manager.MgrRecordFragment::class.java)[page] }
        return fragment.view!!.findViewById<RecyclerView>(R.id.recycler_list).apply {
            // An unsized list has no rows in a test, so it is measured and laid out at 1080 by
            // 1920, which binds its visible rows before holders are looked up.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
    }
}
