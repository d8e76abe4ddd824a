/*
 * Exercises the Mine tab and its side screens under Robolectric, each test logging in through Jobs
 * and seeding data by calling the app's Retrofit APIs or by posting to the StubServer. mineTab
 * opens MainActivity on a chosen page of the Mine view pager, row finds list items by their text,
 * and confirm presses Sure on whichever DialogFragment is showing. A test taps items, then checks
 * the server's state through Jobs.get with the current cookie. setUp clears local drafts and
 * resets two static fragment flags, because both outlast a single test.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.rxevent.VideoDownload
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.VideoPlayActivity
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.ProjectMgr
import com.jalvetec.smartoon.ui.creative.ProjectStateEnum
import com.jalvetec.smartoon.ui.creative.generate
import com.jalvetec.smartoon.ui.creative.util.getGalleryPath
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.template.TemplateDetailActivity
import com.jalvetec.smartoon.utils.IndividuationShareBoard
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.jalvetec.smartoon.ui.mine.MineTests.freshToasts
import com.jalvetec.smartoon.ui.mine.MineTests.next
import com.jalvetec.smartoon.ui.mine.MineTests.row
import com.jalvetec.smartoon.ui.mine.MineTests.toast
import com.jalvetec.smartoon.ui.mine.MineTests.until
import java.io.File

/** The Mine tab, logged in as the stand-in's demo user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MineJobsTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Jobs.server()
        freshToasts()
        // Each test starts with no local drafts, so the draft list and the upload check see only
        // drafts made by that test.
        DaoManager.getInstance().session.draftEntityDao.deleteAll()
        // These are static fields on the fragments and keep their value from test to test. Setting
        // both true here makes every test start from the same value, whatever an earlier one left.
        MineDraftFragment.isDraftUpdate = true
        MineVideoFragment.sIsVideoUpdate = true
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A MineApi proxy over the shared Retrofit instance. The seeding calls below go through it as
     * whichever user Jobs last logged in, which the messages test relies on when it switches
     * users.
     */
    private fun mineApi() = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.MineApi::class.java)

    /** Logs in, opens the Mine tab and shows the given tab of its lists. */
    private fun mineTab(tab: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_mine).performClick()
        main.findViewById<ViewPager>(R.id.mine_viewpager).currentItem = tab
        Jobs.settle(300)
        return main
    }

    private fun confirm(activity: FragmentActivity) {
        Jobs.settle(200)
        // Collects every fragment depth-first, child fragments included, so a dialog shown from a
        // fragment nested in the view pager is found too. The last one still showing is the one
        // taken.
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
                fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        val dialog = all(activity.supportFragmentManager).filterIsInstance<DialogFragment>().last { it.dialog?.isShowing == true }
        Jobs.withText(dialog.dialog!!.window!!.decorView, activity.getString(R.string.sure))!!.performClick()
    }

    // The Mine tab, and the rule: a logged-out Mine tab asks to log in; logged in, it shows the profile and the tabs.
    @Test
    fun mineTabAsksToLogInThenShowsTheProfileAndItsTabs() {
        // Logged out, tapping the Mine tab starts LoginActivity instead of showing the tab.
        com.jalvetec.laihuabase.http.AccountUtils.clearAccountInfo()
        val out = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        out.findViewById<View>(R.id.navigation_mine).performClick()
        next<LoginActivity>(out)

        Jobs.logIn()
        val main = mineTab(0)
        val shown = Jobs.texts(main.window.decorView)
        // The shown texts go into the failure message, so a missing label reports what was on
        // screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("Demo", main.getString(R.string.mine_tab_draft),
                main.getString(R.string.mine_tab_video), main.getString(R.string.mine_like))))
        main.findViewById<View>(R.id.mine_user_name).performClick()
        next<EditUserActivity>(main)
    }

    // Edit the profile: a picked avatar is uploaded, nickname and gender are saved on the server.
    @Test
    fun editProfileSavesAvatarNicknameAndGender() {
        Jobs.logIn()
        // The editor opens filled with the account's nickname.
        val edit = Robolectric.buildActivity(EditUserActivity::class.java).setup().get()
        assertEquals("Demo", edit.findViewById<EditText>(R.id.edit_name_et).text.toString())
        edit.findViewById<View>(R.id.edit_user_icon_layout).performClick()
        val picker = shadowOf(edit).nextStartedActivityForResult
        // The picker must be started with request code 188. The picked file is a real 64x64 PNG in
        // the cache so the upload has bytes to send, and compressPath points at the same file.
        assertEquals(188, picker.requestCode)
        val picked = File(edit.cacheDir, "avatar.png")
        picked.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val media = LocalMedia(picked.path, 0, 1, "image/png", 64, 64).apply { compressPath = picked.path }
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(PictureSelector.EXTRA_RESULT_SELECTION, arrayListOf(media)))
        // The upload runs in the background; the long settle lets it finish before the form is
        // saved.
        Jobs.settle(1000)

        // A two-letter name is refused on the spot with the size message, checked without waiting.
        edit.findViewById<EditText>(R.id.edit_name_et).setText("Ab")
        edit.findViewById<View>(R.id.edit_complete_tv).performClick()
        assertEquals(edit.getString(R.string.mine_edit_control_name_size), toast())
        edit.findViewById<EditText>(R.id.edit_name_et).setText("Demo Two")
        // The server stores the rb_girl choice as sex 1.
        edit.findViewById<RadioGroup>(R.id.edit_sex_radiogroup).check(R.id.rb_girl)
        edit.findViewById<View>(R.id.edit_complete_tv).performClick()
        until("saved") { edit.isFinishing }
        val me = Jobs.get(server, "user/info", com.jalvetec.laihuabase.http.AccountUtils.getCookieString()).asJsonObject
        assertEquals("Demo Two", me["nickname"].asString)
        assertEquals(1, me["sex"].asInt)
        assertTrue(me["headImgUrl"].asString.isNotEmpty())
        // The saved nickname reaches the local account record as well as the server.
        assertEquals("Demo Two", AccountMgr.getAccountInfo()!!.nickname)
    }

    // Local and cloud drafts: upload a local one, open the cloud one in the editor, delete it.
    @Test
    fun draftsUploadOpenAndDelete() {
        Jobs.logIn()
        // setTemplateData runs before generate, and insertOrUpdate then saves the result as a
        // DRAFTING project that exists only locally.
        val model = TemplateModel("p-local", "Local work", optimized = ValueOf.TemplateOptimized.vertical, resolution = Resolution(720f, 1280f))
        SceneEntitySetMgr.setTemplateData(model, 0, false)
        assertTrue(ProjectMgr.insertOrUpdate(generate(model, ProjectStateEnum.DRAFTING)!!))
        val main = mineTab(0)
        val local = row(main.window.decorView, "Local work")
        // Only a local draft shows the upload button.
        assertEquals(View.VISIBLE, local.findViewById<View>(R.id.item_draft_upload).visibility)

        local.findViewById<View>(R.id.item_draft_upload).performClick()
        // Uploading removes the draft from the local database, which is awaited here. The server
        // then holds exactly one draft with this title.
        until("uploaded") { DaoManager.getInstance().session.draftEntityDao.loadAll().isEmpty() }
        val cookie = com.jalvetec.laihuabase.http.AccountUtils.getCookieString()
        assertEquals("Local work", Jobs.get(server, "user/draft", cookie).asJsonArray.single().asJsonObject["title"].asString)
        Jobs.settle(500)
        // The row is looked up again after the list reloads, because the earlier view may now be
        // recycled. As a cloud draft it has no upload button.
        val cloud = row(main.window.decorView, "Local work")
        assertEquals(View.GONE, cloud.findViewById<View>(R.id.item_draft_upload).visibility)

        cloud.findViewById<View>(R.id.item_draft_cover).performClick()
        // The editor does not start at once, so its start is awaited before next checks it.
        until("opened") { shadowOf(main).peekNextStartedActivity() != null }
        next<CreativeActivity>(main)

        cloud.findViewById<View>(R.id.item_draft_del).performClick()
        // Deleting asks for confirmation first. The server's draft list is polled until empty, and
        // then the row is gone from the screen.
        confirm(main)
        until("deleted") { Jobs.get(server, "user/draft", cookie).asJsonArray.size() == 0 }
        Jobs.settle(300)
        assertFalse(Jobs.texts(main.window.decorView).contains("Local work"))
    }

    // My videos: play, share, download to the gallery, delete.
    @Test
    fun myVideosPlayShareDownloadAndDelete() {
        Jobs.logIn()
        // Published straight through the API as the demo user, so the Videos page has one entry to
        // act on.
        mineApi().publishVideo(hashMapOf("url" to "res/video/preview_v.mp4", "title" to "My clip", "thumbnailUrl" to "res/img/tpl_v1.png")).blockingFirst()
        val main = mineTab(1)
        val clip = row(main.window.decorView, "My clip")
        clip.findViewById<View>(R.id.item_video_cover).performClick()
        next<VideoPlayActivity>(main)
        clip.findViewById<View>(R.id.item_video_share).performClick()
        next<IndividuationShareBoard>(main)

        // The download works by server id, read here from the user's video list. The gallery path
        // is built from title and id, as the app builds it.
        val id = Jobs.get(server, "user/video", com.jalvetec.laihuabase.http.AccountUtils.getCookieString()).asJsonArray[0].asJsonObject["id"].asString
        // The share board's download row posts this event.
        RxBus.getDefault().post(VideoDownload(id))
        val saved = File(getGalleryPath("My clip", id))
        // This toast appears once the file is in the gallery, and the file must not be empty.
        until("downloaded") { toast() == main.getString(R.string.mine_video_has_local_video) }
        assertTrue(saved.length() > 0)

        clip.findViewById<View>(R.id.item_video_del).performClick()
        confirm(main)
        until("deleted") { Jobs.get(server, "user/video", com.jalvetec.laihuabase.http.AccountUtils.getCookieString()).asJsonArray.size() == 0 }
        Jobs.settle(300)
        assertFalse(Jobs.texts(main.window.decorView).contains("My clip"))
    }

    // My drafts, paged: the local drafts head the list once, also after the next page of cloud drafts arrives.
    @Test
    fun localDraftsAreListedOnceAfterTheNextPage() {
        Jobs.logIn()
        // Titles are zero-padded, so i = 3 gives Cloud 03. Posted before the local draft exists.
        for (i in 1..11) MineTests.post(server, "user/draft", "title" to "Cloud %02d".format(i), "data" to "{}")
        val model = TemplateModel("p-local", "Local work", optimized = ValueOf.TemplateOptimized.vertical, resolution = Resolution(720f, 1280f))
        SceneEntitySetMgr.setTemplateData(model, 0, false)
        assertTrue(ProjectMgr.insertOrUpdate(generate(model, ProjectStateEnum.DRAFTING)!!))
        val main = mineTab(0)
        val list = row(main.window.decorView, "Local work").parent as RecyclerView
        Jobs.pullUp(list)
        @Suppress("UNCHECKED_CAST")
        val titles = (list.adapter as AcrobatAdapter<DraftEntity>).data.map { it.title }
        // Expected: Local work once, then Cloud 11 down to Cloud 01, newest first. A local draft
        // added again after pullUp would make the list longer and fail.
        assertEquals(listOf("Local work") + (11 downTo 1).map { "Cloud %02d".format(it) }, titles)
    }

    // A video of mine whose file the server no longer has: saving it fails and puts nothing in the gallery.
    @Test
    fun savingAVideoTheServerLacksFailsAndSavesNothing() {
        Jobs.logIn()
        // The URL names a file the server lacks; publishing still succeeds and gives the video an
        // id.
        val video = mineApi().publishVideo(hashMapOf("url" to "res/video/gone.mp4", "title" to "Gone clip")).blockingFirst()
        val main = mineTab(1)
        row(main.window.decorView, "Gone clip")
        RxBus.getDefault().post(VideoDownload(video.id))
        val answers = listOf(R.string.mine_video_save_failed, R.string.mine_video_has_local_video).map { main.getString(it) }
        // Either known answer ends the wait, so a wrong answer fails the assert below instead of
        // timing out.
        until("answered") { toast() in answers }
        assertEquals(answers[0], toast())
        assertFalse(File(getGalleryPath("Gone clip", video.id)).exists())
    }

    // My collections open the template's detail; several works are shared as one link.
    @Test
    fun collectionsOpenTheTemplateAndWorksShareAsOneLink() {
        Jobs.logIn()
        // The first template of the home list, fetched without a cookie, is the one favourited and
        // later found on the collections page by its title.
        val template = Jobs.get(server, "home/template?pIndex=1&sOfPage=1").asJsonArray[0].asJsonObject
        // Favouriting is the template detail's (TemplateDetailActivity); its answer carries no data, which CodeData's call reads.
        MineTests.post(server, "user/favorites", "type" to "8", "id" to template["id"].asString)
        mineApi().publishVideo(hashMapOf("url" to "res/video/preview_v.mp4", "title" to "Clip one")).blockingFirst()
        mineApi().publishVideo(hashMapOf("url" to "res/video/preview_h.mp4", "title" to "Clip two")).blockingFirst()

        // On the collections page, a tapped row opens the template's detail.
        val main = mineTab(2)
        row(main.window.decorView, template["title"].asString).performClick()
        next<TemplateDetailActivity>(main)

        // Switches to the Videos page before the share button is tapped.
        main.findViewById<ViewPager>(R.id.mine_viewpager).currentItem = 1
        Jobs.settle(500)
        main.findViewById<View>(R.id.mine_share_btn).performClick()
        val share = Robolectric.buildActivity(MineShareActivity::class.java, next<MineShareActivity>(main)).setup().get()
        until("works listed") { Jobs.withText(share.window.decorView, "Clip two") != null }
        // Every work is listed ticked; a tap unticks it, so only "Clip two" is shared.
        row(share.window.decorView, "Clip one").performClick()
        share.findViewById<View>(R.id.share_video_share_tv).performClick()
        until("shared") { shadowOf(share).peekNextStartedActivity() != null }
        // The started activity's share_data extra holds the link. Its videoId names a share on the
        // server whose idlist must hold exactly the ids titled Clip two, compared as sets so order
        // does not matter.
        val link = shadowOf(share).nextStartedActivity.extras!!.get("share_data") as com.jalvetec.smartoon.utils.ShareVideoData
        val ids = Jobs.get(server, "user/video", com.jalvetec.laihuabase.http.AccountUtils.getCookieString()).asJsonArray.map { it.asJsonObject }
            .filter { it["title"].asString == "Clip two" }.map { it["id"].asString }
        assertEquals(ids.toSet(), Jobs.get(server, "share/video?id=${link.videoId}").asJsonObject["idlist"].asJsonArray.map { it.asString }.toSet())
    }

    // Messages: a comment of another user on my shared video, and the system messages.
    @Test
    fun messagesShowActivityNotificationsAndSystemMessages() {
        // A second user registers through the same three calls the screens make: request a code,
        // verify it with the code read from the server, then register.
        val users = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
        users.sendVerifyCode(email = "friend@example.com").blockingFirst()
        users.verifyCode("friend@example.com", server.codeSentTo("friend@example.com")).blockingFirst()
        users.register("friend@example.com", "123456", "").blockingFirst()
        Jobs.logIn()
        // Published with shareToSquare set to 1. The friend then logs in and comments on it, and
        // the demo user logs back in to read the notification.
        val video = mineApi().publishVideo(hashMapOf("url" to "res/video/preview_v.mp4", "title" to "Shared clip", "shareToSquare" to 1)).blockingFirst()
        Jobs.logIn("friend@example.com", "123456")
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommentApi::class.java).postComment(video.id, "Nice one").blockingFirst()
        Jobs.logIn()

        val main = mineTab(0)
        main.findViewById<View>(R.id.mine_msg_img).performClick()
        val messages = Robolectric.buildActivity(SysMsgActivity::class.java, next<SysMsgActivity>(main)).setup().get()
        // The expected system messages are the server's androidContent texts, read without a
        // cookie, and all must appear on the messages screen.
        val system = Jobs.get(server, "common/message").asJsonArray.map { it.asJsonObject["androidContent"].asString }
        until("system messages") { Jobs.texts(messages.window.decorView).containsAll(system) }
        // Page 0 of the messages pager holds the comment notification; it shows the commenter as
        // friend and opens FindDetail2Activity when tapped.
        messages.findViewById<ViewPager>(R.id.sys_viewpager).currentItem = 0
        until("notification") { Jobs.withText(messages.window.decorView, "Nice one") != null }
        assertTrue(Jobs.texts(messages.window.decorView).contains("friend"))
        row(messages.window.decorView, "Nice one").performClick()
        next<com.jalvetec.smartoon.ui.main.FindDetail2Activity>(messages)
    }

    // My courses and my activities list what the user joined and open it.
    @Test
    fun myCoursesAndMyActivitiesListWhatTheUserJoined() {
        Jobs.logIn()
        // The user joins activity l-1 and buys course l-2 with coins. Each list must show only its
        // own kind, so the course list must not show the workshop.
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ActivitiesApi::class.java).publishInfo("l-1", "Demo").blockingFirst()
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.PayApi::class.java).payLessonsWithCoin("l-2").blockingFirst()

        val courses = Robolectric.buildActivity(MineCollegeActivity::class.java).setup().get()
        until("my course") { Jobs.withText(courses.window.decorView, "Your first animation") != null }
        assertFalse(Jobs.texts(courses.window.decorView).contains("Workshop: storyboards"))
        row(courses.window.decorView, "Your first animation").performClick()
        next<com.jalvetec.smartoon.ui.college.LessonsDetailActivity>(courses)

        val acts = Robolectric.buildActivity(MineActActivity::class.java).setup().get()
        until("my activity") { Jobs.withText(acts.window.decorView, "Workshop: storyboards") != null }
        row(acts.window.decorView, "Workshop: storyboards").performClick()
        next<com.jalvetec.smartoon.ui.college.OfflineWebActivity>(acts)
    }

    // The privilege tasks: sharing the app (here by copying its link) earns free VIP days once.
    @Test
    fun sharingTheAppEarnsPrivilegeDaysOnce() {
        Jobs.logIn()
        // The controller is kept so the screen can be paused and resumed later; the privilege days
        // start at 0.
        val screen = Robolectric.buildActivity(MinePrivilegeActivity::class.java).setup()
        val tasks = screen.get()
        val time = tasks.findViewById<android.widget.TextView>(R.id.privilege_time)
        assertEquals(tasks.getString(R.string.privilege_time, 0), time.text.toString())
        val shareApp = tasks.findViewById<View>(R.id.privilege_share_app).findViewById<android.widget.TextView>(R.id.item_privilege_get_tv)
        shareApp.performClick()
        val board = Robolectric.buildActivity(com.jalvetec.smartoon.utils.LhShareBoard::class.java,
                next<com.jalvetec.smartoon.utils.LhShareBoard>(tasks)).setup().get()
        // Copying the link counts as sharing the app and shows the share success toast.
        board.findViewById<View>(R.id.copy_tv).performClick()
        Jobs.settle(200)
        assertEquals(board.getString(R.string.share_success), toast())

        // After a pause and resume the screen shows SHARE_APP.maxDay days and marks the task as
        // already taken.
        screen.pause().resume()
        assertEquals(tasks.getString(R.string.privilege_time, PrivilegeKey.SHARE_APP.maxDay), time.text.toString())
        assertEquals(tasks.getString(R.string.already_privilege_get), shareApp.text.toString())
        // A second tap on the taken task starts nothing, so the days are earned only once.
        shareApp.performClick()
        assertEquals(null, shadowOf(tasks).nextStartedActivity)
    }
}
