/*
 * Tests the discover video screen, FindDetail2Activity, under Robolectric against a stub server.
 * start publishes a video to the square as the default user, then logs in as a second account and
 * likes it. Each test therefore begins with one like and a like message that leads to the video.
 * Tests log in or out as they need and open the screen from that message or by id. They act on it
 * and compare what it shows with what Jobs.get reads from the server.
 */
package com.jalvetec.smartoon.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.mine.ForgetPwdActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.mine.SysMsgActivity
import com.jalvetec.smartoon.utils.IndividuationShareBoard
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

/**
 * The discover feed (FindFragment) is hosted by nothing; a discover video is reached by id
 * from a message that someone liked it (SysMsgActivity's dynamic tab).
 */
@RunWith(RobolectricTestRunner::class)
class FindDetailJobsTest {

    private lateinit var server: StubServer
    private lateinit var videoId: String

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        // blockingFirst waits for the reply, and its id is the video every test opens.
        videoId = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java).publishVideo(hashMapOf("url" to "res/video/preview_h.mp4",
                "title" to "Square film", "thumbnailUrl" to "res/img/tpl_h1.png", "shareToSquare" to 1)).blockingFirst().id
        Jobs.logIn("fan@example.com")
        // The second account's like: one like so far, and the message the first test follows.
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.HomeApi::class.java).findGreat(videoId).blockingFirst()
    }

    @After
    fun stop() = server.stop()

    /** The like message opens the video by id; it is liked and shared. */
    @Test
    fun discoverVideoByIdLikeAndShare() {
        // Back to the publisher, whose messages hold the like.
        Jobs.logIn()
        val messages = Robolectric.buildActivity(SysMsgActivity::class.java).setup().get()
        Jobs.settle(800)
        // Taps the message's row, not its text.
        itemOf(Jobs.withText(messages.window.decorView, "Fan")!!).performClick()
        val toVideo = shadowOf(messages).nextStartedActivity
        assertEquals(FindDetail2Activity::class.java.name, toVideo.component!!.className)

        val detail = Robolectric.buildActivity(FindDetail2Activity::class.java, toVideo).setup().get()
        Jobs.settle(800)
        assertEquals("Square film", detail.findViewById<TextView>(R.id.tv_find_detail_title).text.toString())
        val likes = detail.findViewById<TextView>(R.id.tv_find_detail_praise_number)
        // 1 is the like from start; the publisher's own like makes 2, on screen and on the server.
        assertEquals("1", likes.text.toString())
        detail.findViewById<View>(R.id.iv_find_detail_praise).performClick()
        Jobs.settle(800)
        assertEquals("2", likes.text.toString())
        assertEquals(2, Jobs.get(server, "common/material?id=$videoId").asJsonObject["timesOfGreat"].asInt)

        detail.findViewById<View>(R.id.iv_find_detail_share).performClick()
        assertEquals(IndividuationShareBoard::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    /** Comments, and their rule: a comment needs login and a bound phone; a posted comment is listed, and deleted by its author. */
    @Test
    fun commentNeedsLoginAndPhoneThenPostAndDelete() {
        // Logged out, the comment box leads to login.
        AccountUtils.clearAccountInfo()
        val detail = video()
        detail.findViewById<View>(R.id.iv_find_detail_comment).performClick()
        Jobs.settle(300)
        detail.findViewById<View>(R.id.cl_edit_comment).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        // Logged in but with no bound phone, it leads to ForgetPwdActivity with the BindPhone
        // extra set to "true".
        Jobs.logIn()
        detail.findViewById<View>(R.id.cl_edit_comment).performClick()
        val toBind = shadowOf(detail).nextStartedActivity
        assertEquals(ForgetPwdActivity::class.java.name, toBind.component!!.className)
        assertEquals("true", toBind.getStringExtra("BindPhone"))

        val user = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
        user.sendVerifyCode("13800000000").blockingFirst()
        // Binds the phone with the code the stub server recorded as sent to it.
        user.bindOrUnbindPhone("bind", "13800000000", server.codeSentTo("13800000000")!!, "123456").blockingFirst()
        Jobs.logIn()
        detail.findViewById<View>(R.id.cl_edit_comment).performClick()
        // The comment box is the latest popup: its first child is the text field, its second the
        // send button.
        val box = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
        (box.getChildAt(0) as EditText).setText("Nice film")
        box.getChildAt(1).performClick()
        Jobs.settle(800)
        assertEquals(listOf("Nice film"), comments())
        val comment = Jobs.withText(detail.window.decorView, "Nice film")!!
        // The count on screen follows the one posted comment.
        assertEquals("1", detail.findViewById<TextView>(R.id.tv_find_detail_comment_number).text.toString())

        // A long press on the comment's row asks for confirmation, and the dialog's positive
        // button deletes it.
        itemOf(comment).performLongClick()
        Jobs.settle(200)
        (detail.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().last().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Jobs.settle(800)
        // Gone from the server and from the screen.
        assertEquals(emptyList<String>(), comments())
        assertTrue(Jobs.withText(detail.window.decorView, "Nice film") == null)
    }

    /** Issue 20: the open comment panel leaves vertical drags to its list, except a downward one with the list at its top, which closes it. */
    @Test
    fun commentListScrollsInThePanelAndADownwardDragAtItsTopClosesIt() {
        val commentApi = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommentApi::class.java)
        // Ten comments give the list room to scroll.
        repeat(10) { commentApi.postComment(videoId, "Comment $it").blockingFirst() }
        val detail = video()
        detail.findViewById<View>(R.id.iv_find_detail_comment).performClick()
        Jobs.settle(800)
        val panel = detail.findViewById<View>(R.id.parentView)
        val list = detail.findViewById<RecyclerView>(R.id.rv_comment_list)
        val openTop = panel.top
        // Centre of the list in window coordinates, as given to Jobs.drag on the decor view.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] + list.width / 2f
        val middle = at[1] + list.height / 2f

        // An upward drag scrolls the list and leaves the panel where it opened.
        Jobs.drag(detail.window.decorView, x, middle + 120, middle - 120)
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        assertEquals(openTop, panel.top)
        // A downward drag from a scrolled list only scrolls it back to the top.
        Jobs.drag(detail.window.decorView, x, middle - 120, middle + 150)
        assertEquals(0, list.computeVerticalScrollOffset())
        assertEquals(openTop, panel.top)
        // The same drag with the list already at its top closes the panel.
        Jobs.drag(detail.window.decorView, x, middle - 120, middle + 150)
        assertTrue(detail.findViewById<View>(R.id.parentView) == null)
    }

    /**
     * Opens the video straight by its id.
     */
    private fun video(): FindDetail2Activity {
        val detail = Robolectric.buildActivity(FindDetail2Activity::class.java,
                Intent().putExtra(FindDetail2Activity.ID_KEY, videoId)).setup().get()
        Jobs.settle(800)
        return detail
    }

    /**
     * The messages of the video's comments, as the stub server holds them.
     */
    private fun comments() = Jobs.get(server, "finder/comments?id=$videoId").asJsonArray.map { it.asJsonObject["message"].asString }

    private fun itemOf(text: View): View {
        var view = text
        // Climbs until the parent is the list; the cast fails if the view is not inside a
        // RecyclerView.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }
}
