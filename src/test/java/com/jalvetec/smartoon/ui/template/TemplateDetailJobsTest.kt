package com.jalvetec.smartoon.ui.template

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.vip.VipTipsDialog
import com.jalvetec.smartoon.utils.IndividuationShareBoard
import com.jalvetec.smartoon.utils.ShareTemplateData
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Template detail: the preview, favourites, using a template and the VIP gate, sharing. */
@RunWith(RobolectricTestRunner::class)
class TemplateDetailJobsTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
    }

    @After
    fun stop() = server.stop()

    /** The detail screen as a template grid opens it; [whileLoading] taps before its details have come (the stand-in
     *  answers no request while it is held). */
    private fun detail(id: String, whileLoading: (TemplateDetailActivity) -> Unit = {}): TemplateDetailActivity {
        val intent = Intent().putExtra("id", id).putExtra("optimized", 0)
        val activity = synchronized(server) {
            Robolectric.buildActivity(TemplateDetailActivity::class.java, intent).setup().get().also(whileLoading)
        }
        Jobs.settle(1500)
        return activity
    }

    private fun template(id: String) = Jobs.get(server, "common/material?type=8&id=$id").asJsonObject

    private fun favourites() = Jobs.get(server, "user/favorites?type=8", AccountUtils.getCookieString())
            .asJsonArray.map { it.asJsonObject["id"].asString }

    // The preview shows the template and counts the view; favouriting while logged out goes to
    // login first and is done on return; a second tap removes it.
    @Test
    fun previewAndFavouriteWithLoginFirst() {
        val screen = detail("t-h1")
        assertEquals("Blue Morning", screen.findViewById<TextView>(R.id.tv_template_title).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_use).visibility)
        assertEquals(1251, template("t-h1")["timesOfBrowse"].asInt)
        // The player was given the stand-in's video and got it ready (ExoPlayer shows its view on the first ready).
        val player = screen.findViewById<View>(R.id.video_player)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.video_exo).visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.full_screen_error_layout).visibility)

        val praise = screen.findViewById<View>(R.id.iv_template_praise)
        praise.performClick()
        val login = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        Jobs.logIn()
        assertEquals(emptyList<String>(), favourites())
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null)
        Jobs.settle(1500)
        assertTrue(ShadowToast.getTextOfLatestToast(), praise.isSelected)
        assertEquals(listOf("t-h1"), favourites())
        assertEquals("18", screen.findViewById<TextView>(R.id.tv_template_praise_number).text.toString())

        praise.performClick()
        Jobs.settle(1500)
        assertEquals(emptyList<String>(), favourites())
        assertFalse(praise.isSelected)
    }

    // A free template is loaded into the editor, also after a tap that came before its details; rule: a VIP
    // template is not opened for a user without VIP.
    @Test
    fun freeTemplateOpensTheEditorAndVipTemplateMeetsTheGate() {
        Jobs.logIn()
        val free = detail("t-h1") { it.findViewById<View>(R.id.tv_use).performClick() }
        free.findViewById<View>(R.id.tv_use).performClick()
        Jobs.settle(2000)
        assertEquals(CreativeActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
        assertTrue(SceneEntitySetMgr.isFromTemplate)
        assertTrue(SceneEntitySetMgr.mTemplateModel.scenes.isNotEmpty())

        val paid = detail("t-v2")
        // Its 130000 views are shown in millions.
        val des = paid.findViewById<TextView>(R.id.tv_template_detail_des).text.toString()
        assertTrue(des, des.endsWith(" · 0.1m views"))
        assertEquals(View.GONE, paid.findViewById<View>(R.id.tv_use).visibility)
        paid.findViewById<View>(R.id.tv_vip).performClick()
        Jobs.settle(500)
        assertTrue(paid.supportFragmentManager.findFragmentByTag("TemplateDetail") is VipTipsDialog)
        assertNull(shadowOf(paid).nextStartedActivity)
    }

    // Share opens the share board with the template.
    @Test
    fun shareOpensTheBoardWithTheTemplate() {
        val screen = detail("t-v1")
        screen.findViewById<View>(R.id.iv_template_detail_share).performClick()
        val board = shadowOf(screen).nextStartedActivity
        assertEquals(IndividuationShareBoard::class.java.name, board.component!!.className)
        val data = board.getSerializableExtra("share_data") as ShareTemplateData
        assertEquals("t-v1", data.videoId)
        assertTrue(data.cover, data.cover.startsWith(server.url()))
    }
}
