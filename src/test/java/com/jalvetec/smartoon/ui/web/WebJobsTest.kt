package com.jalvetec.smartoon.ui.web

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.creative.VideoShareActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.mine.SettingActivity
import com.jalvetec.smartoon.utils.LhShareBoard
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The in-app web page and its JavaScript bridge; the store page and the mail app. */
@RunWith(RobolectricTestRunner::class)
class WebJobsTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Jobs.server()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        Jobs.logIn()
        // The device's network (a host) is up.
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val up = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(up).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, up)
    }

    @After
    fun tearDown() = server.stop()

    // Settings > Help opens the feedback page with the session cookie; the page's bridge closes, logs in, opens entries and shares.
    @Test
    fun webPageLoadsAndItsBridgeCallsIntoTheApp() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.help_support).performClick()
        val toWeb = shadowOf(setting).nextStartedActivity
        assertEquals(WebActivity::class.java.name, toWeb.component!!.className)
        val web = Robolectric.buildActivity(WebActivity::class.java, toWeb).setup().get()
        val page = web.findViewById<WebView>(R.id.web_webview)
        assertEquals(UrlHelper.getFeedbackUrl(), shadowOf(page).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(".appsite.example").contains("EGG_SESS="))

        val bridge = shadowOf(page).getJavascriptInterface("android") as WebActivity.JsInterface
        bridge.shareUrl("https://share.example/app/cases", "res/img/banner.png", "Cases", "See them")
        val toShare = shadowOf(web).nextStartedActivity
        assertEquals(LhShareBoard::class.java.name, toShare.component!!.className)
        val shared = toShare.getSerializableExtra("share_data") as ShareData
        assertEquals("https://share.example/app/cases" to "Cases", shared.shareUrl to shared.title)
        bridge.showCompetitionWorkList("c-1")
        val toEntries = shadowOf(web).nextStartedActivity
        assertEquals(MineCompetitionActivity::class.java.name, toEntries.component!!.className)
        assertEquals("c-1", toEntries.getStringExtra(MineCompetitionActivity.KEY_ID))
        bridge.showLogin("https://www.service.example/app/next")
        val toLogin = shadowOf(web).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, toLogin.intent.component!!.className)
        shadowOf(web).receiveResult(toLogin.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("https://www.service.example/app/next", shadowOf(page).lastLoadedUrl)
        bridge.closePage()
        assertTrue(web.isFinishing)
    }

    // Settings > Contact us starts the mail app on the feedback address; the score dialog after a share opens the store page.
    @Test
    fun mailAppAndStorePageGetTheirIntents() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.concat_us).performClick()
        val mail = shadowOf(setting).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)

        com.jalvetec.laihuabase.creative.SceneEntitySetMgr.mTemplateModel = com.jalvetec.laihuabase.model.TemplateModel("t-1", "Walk",
                optimized = "1", resolution = com.jalvetec.laihuabase.model.Resolution(720f, 1280f))
        val share = Robolectric.buildActivity(VideoShareActivity::class.java, Intent().putExtras(androidx.core.os.bundleOf(
                VideoShareActivity.KEY_VIDEO_URL to "res/video/preview_v.mp4", VideoShareActivity.KEY_VIDEO_PATH to "res/video/preview_v.mp4",
                VideoShareActivity.KEY_VIDEO_TITLE to "Walk", VideoShareActivity.KEY_THUMBNAIL_PATH to "res/img/tpl_v1.png",
                VideoShareActivity.KEY_VIDEO_ID to "v-1"))).setup().get()
        Jobs.settle(300)
        val dialog = (share as FragmentActivity).supportFragmentManager.findFragmentByTag("Score")!!
        dialog.requireView().findViewById<View>(R.id.tv_get_score_ok).performClick()
        val store = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + share.packageName, store.dataString)
    }
}
