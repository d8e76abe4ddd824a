/*
 * Tests the competition screens under Robolectric against a StubServer: entering one of my
 * published videos, entering a local video from the media store, listing, playing and deleting my
 * entries, and asking for votes once voting opens. Setup logs in, marks the device online and
 * loads the running competition into CompetitionMgr, whose id, phase and canvass url the tests
 * read afterwards. Data is seeded straight through the Retrofit APIs with blockingFirst, each
 * screen is built from the intent the previous one recorded, and entries are checked by reading
 * user/activitywork with the session cookie. CompetitionMgr.mCompetitionInfo outlives a test, so
 * the voting test puts the earlier value back.
 */
package com.jalvetec.smartoon.ui.competition

import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.VideoPlayActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.mine.MineVideoFragment
import com.jalvetec.smartoon.ui.web.WebActivity
import com.jalvetec.smartoon.utils.LhShareBoard
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.stubserver.StubServer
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Entering the competition with one of my videos or a local one, and my entries. */
@RunWith(RobolectricTestRunner::class)
class CompetitionJobsTest {

    /**
     * Created before every test and stopped after it; myEntries reads the entries it holds.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        // A server and a logged-in session come first; the competition request and every API call
        // below depend on both.
        server = Jobs.server()
        Jobs.logIn()
        // The device is online (the web pages open only then).
        val net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A capabilities object holding only NET_CAPABILITY_INTERNET is set on the active network.
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // As MainActivity does at start: the running competition's id and phase.
        CompetitionMgr.requestCompetitionInfo()
        // Settled before any screen is built, so every screen reads the competition id and phase
        // that were already loaded.
        Jobs.settle(300)
    }

    @After
    fun stop() = server.stop()

    /** The competition home lists my videos; one is picked and entered; rules and my entries open; the add tile leads to the templates. */
    @Test
    fun pickOneOfMyVideosToEnter() {
        // Publishing through MineApi puts the video in my videos before the home loads; its id is
        // later compared with the entry's videoId.
        val video = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java)
                .publishVideo(hashMapOf("url" to "res/video/preview_h.mp4", "title" to "MyFilm", "thumbnailUrl" to "res/img/tpl_h1.png")).blockingFirst()
        val home = Robolectric.buildActivity(CompetitionHomeActivity::class.java).setup().get()
        Jobs.settle(1000)
        // Tapping the row selects the video; the choose button then opens EditInfoActivity with
        // its title filled in.
        itemOf(home, "MyFilm").performClick()
        home.findViewById<View>(R.id.tv_choose_competition_works).performClick()
        val toEdit = shadowOf(home).nextStartedActivity
        assertEquals(EditInfoActivity::class.java.name, toEdit.component!!.className)

        val edit = Robolectric.buildActivity(EditInfoActivity::class.java, toEdit).setup().get()
        assertEquals("MyFilm", edit.findViewById<EditText>(R.id.et_title).text.toString())
        // Commit sends the entry; after the settle the server holds exactly one, tied to the
        // published video.
        edit.findViewById<View>(R.id.btn_commit).performClick()
        Jobs.settle(800)
        val entries = myEntries()
        assertEquals(1, entries.size())
        assertEquals(video.id, entries[0].asJsonObject["videoId"].asString)
        // After a commit a CommonDialog asks; its positive button opens my entries.
        dialogButton(edit, AlertDialog.BUTTON_POSITIVE).performClick()
        Jobs.settle(200)
        assertEquals(MineCompetitionActivity::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)

        // The home's other buttons only start screens: my entries, and the rules as a web page.
        home.findViewById<View>(R.id.tv_my_competition_works).performClick()
        assertEquals(MineCompetitionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.tv_look_competition).performClick()
        assertEquals(WebActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Position 0 of the grid is the add tile; it opens MainActivity on tab index 1, and -1 as
        // the default makes a missing extra fail.
        val grid = home.findViewById<RecyclerView>(R.id.recycler_list)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val toTemplates = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toTemplates.component!!.className)
        assertEquals(1, toTemplates.getIntExtra(MainActivity.KEY_TAB_INDEX, -1))
    }

    /** A video chosen before my videos reload (one was deleted meanwhile) is no longer chosen. */
    @Test
    fun aChoiceIsClearedWhenMyVideosReload() {
        val api = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java)
        api.publishVideo(hashMapOf("url" to "res/video/preview_h.mp4", "title" to "FilmA", "thumbnailUrl" to "res/img/tpl_h1.png")).blockingFirst()
        // Two videos are published so one remains after FilmB is deleted.
        val b = api.publishVideo(hashMapOf("url" to "res/video/preview_h.mp4", "title" to "FilmB", "thumbnailUrl" to "res/img/tpl_h1.png")).blockingFirst()
        val controller = Robolectric.buildActivity(CompetitionHomeActivity::class.java).setup()
        val home = controller.get()
        Jobs.settle(1000)
        itemOf(home, "FilmB").performClick()
        // FilmB is deleted through the API while the home still lists it; the flag and the pause
        // and resume then have the home reload its videos.
        api.deleteVideo(b.id).build().blockingFirst()
        MineVideoFragment.sIsVideoUpdate = true
        controller.pause().resume()
        Jobs.settle(1000)
        val choose = home.findViewById<View>(R.id.tv_choose_competition_works)
        // After the reload the choose button is not selected and clicking it starts nothing, so a
        // deleted video can't be entered.
        assertFalse(choose.isSelected)
        choose.performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        controller.pause().stop().destroy()
    }

    /** A video from the device is chosen, uploaded with its first frame as cover, titled and entered. */
    @Test
    fun enterALocalVideo() {
        // Walks up from the working directory until a folder holds
        // stubs/server/res/video/preview_h.mp4; if none does, first() throws.
        val clip = generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/server/res/video/preview_h.mp4") }.first { it.exists() }
        val path = clip.absolutePath
        // The device's media store (a host) holds one video: the stand-in's clip.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Every query gets the same single row whatever the uri or selection;
            // MatrixCursor.addRow throws unless the projection has exactly seven columns.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(projection).apply { addRow(arrayOf<Any>(path, "video/mp4", 640, 360, 1L, "Camera", 5000L)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // A frame at time 0 gives the screen a first frame to take as the cover.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))

        val upload = Robolectric.buildActivity(CompetitionUploadActivity::class.java).setup().get()
        Jobs.settle(500)
        // Picks the only video, then the title bar's right button goes on to the details screen.
        upload.findViewById<RecyclerView>(R.id.recycler_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        upload.findViewById<View>(R.id.title_bar_right_tv).performClick()
        val toEdit = shadowOf(upload).nextStartedActivity
        assertEquals(EditInfoActivity::class.java.name, toEdit.component!!.className)

        val edit = Robolectric.buildActivity(EditInfoActivity::class.java, toEdit).setup().get()
        // The upload needs time; commit is enabled only once it has finished and a title is set.
        Jobs.settle(1000)
        val commit = edit.findViewById<View>(R.id.btn_commit)
        edit.findViewById<EditText>(R.id.et_title).setText("LocalFilm")
        assertTrue("uploaded and titled", commit.isEnabled)
        commit.performClick()
        Jobs.settle(1000)
        // The newest entry has the typed title and the urls of the uploaded clip and cover.
        val entry = myEntries()[0].asJsonObject
        assertEquals("LocalFilm", entry["title"].asString)
        assertTrue(entry["workUrl"].asString.isNotEmpty())
        assertTrue(entry["workThumbnailUrl"].asString.isNotEmpty())
    }

    /** My entries show their status, play, and are deleted after asking; rule: a deleted entry is gone. */
    @Test
    fun myEntriesPlayAndDelete() {
        // The entry is committed straight to the current competition id, so my entries has a row
        // before the screen opens.
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CompetitionApi::class.java)
                .commitLocalCompetitionWorks(CompetitionMgr.getCompetitionId().toString(), "res/video/preview_v.mp4", "res/img/tpl_v1.png", "Entry").blockingFirst()
        val mine = Robolectric.buildActivity(MineCompetitionActivity::class.java,
                Intent().putExtra(MineCompetitionActivity.KEY_ID, CompetitionMgr.getCompetitionId().toString())).setup().get()
        Jobs.settle(1000)
        val shown = Jobs.texts(mine.window.decorView)
        // The row number with the title, and the in-review status, are read from the texts on
        // screen.
        assertTrue(shown.toString(), "1   Entry" in shown && mine.getString(R.string.competition_in_review) in shown)
        // Votes are canvassed only for an entry in the competition once voting opens.
        assertEquals(View.GONE, mine.findViewById<View>(R.id.btn_get_votes).visibility)

        mine.findViewById<View>(R.id.item_mine_competition_play).performClick()
        val play = shadowOf(mine).nextStartedActivity
        assertEquals(VideoPlayActivity::class.java.name, play.component!!.className)

        // Delete asks first: the negative button keeps the entry and the positive one removes it.
        mine.findViewById<View>(R.id.iv_delete).performClick()
        Jobs.settle(200)
        dialogButton(mine, AlertDialog.BUTTON_NEGATIVE).performClick()
        Jobs.settle(300)
        assertEquals(1, myEntries().size())
        mine.findViewById<View>(R.id.iv_delete).performClick()
        Jobs.settle(200)
        dialogButton(mine, AlertDialog.BUTTON_POSITIVE).performClick()
        Jobs.settle(1000)
        assertEquals(0, myEntries().size())
        // With no entries left the state layout is shown.
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.state_layout).visibility)
    }

    /** Once voting opens, an entry that passed review competes, and its button asks for votes on the share board. */
    @Test
    fun askForVotesForAnApprovedEntry() {
        val id = CompetitionMgr.getCompetitionId().toString()
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CompetitionApi::class.java)
                .commitLocalCompetitionWorks(id, "res/video/preview_v.mp4", "res/img/tpl_v1.png", "Entry").blockingFirst()
        // Voting opens on the server, then CompetitionMgr is reloaded so screens see the new
        // phase; the info from setup is kept to restore at the end.
        server.startVoting(id)
        val before = CompetitionMgr.mCompetitionInfo
        CompetitionMgr.requestCompetitionInfo()
        Jobs.settle(300)
        val home = Robolectric.buildActivity(CompetitionHomeActivity::class.java).setup().get()
        // My entries is opened from the home's button, so it gets whatever id the home puts in the
        // intent.
        home.findViewById<View>(R.id.tv_my_competition_works).performClick()
        val controller = Robolectric.buildActivity(MineCompetitionActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val mine = controller.get()
        Jobs.settle(1000)
        assertEquals(mine.getString(R.string.competition_in_working), mine.findViewById<TextView>(R.id.tv_competition_status).text.toString())
        // Once voting has opened, the entry shows the in-working status and its get-votes button.
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.btn_get_votes).visibility)

        mine.findViewById<View>(R.id.btn_get_votes).performClick()
        val board = shadowOf(mine).nextStartedActivity
        assertEquals(LhShareBoard::class.java.name, board.component!!.className)
        val shared = board.getSerializableExtra("share_data") as ShareData
        // The shared url is the canvass url with the entry's id, read back from the server,
        // appended.
        assertEquals(CompetitionMgr.getCanvassUrl() + myEntries()[0].asJsonObject["id"].asString, shared.shareUrl)
        // The title is the get_vote_title format filled with "Demo".
        assertEquals(mine.getString(R.string.get_vote_title, "Demo"), shared.title)
        controller.destroy()
        // Puts back the info loaded in setup, since CompetitionMgr keeps it past this test.
        CompetitionMgr.mCompetitionInfo = before
    }

    /**
     * My entries as the server holds them, read with the session cookie.
     */
    private fun myEntries() = Jobs.get(server, "user/activitywork", AccountUtils.getCookieString()).asJsonArray

    /**
     * Finds the view showing the text, failing on !! if there is none, and climbs to its row in
     * the list.
     */
    private fun itemOf(activity: FragmentActivity, text: String): View {
        var view: View = Jobs.withText(activity.window.decorView, text)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /**
     * The newest CommonDialog's AlertDialog gives the button for which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; the cast fails if that dialog is not an AlertDialog.
     */
    private fun dialogButton(activity: FragmentActivity, which: Int): View =
            (activity.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().last().dialog as AlertDialog).getButton(which)
}
