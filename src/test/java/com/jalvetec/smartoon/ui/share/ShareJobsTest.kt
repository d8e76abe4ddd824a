/*
 * Tests sharing a published video: the works list and details, the share boards and the call each
 * row makes, the VIP-only personalised page and the settings it stores, the poster's QR code, and
 * full-screen play. Setup starts the stub server, fixes media durations and logs in, keeping the
 * session cookie for direct server queries. follow takes the last intent a screen started, checks
 * its class and builds that activity, which chains the screens together. publish puts a video on
 * the server through the app's own API, so the listing the tests read back holds it.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.VideoPlayActivity
import com.jalvetec.smartoon.utils.IndividuationShareBoard
import com.jalvetec.smartoon.utils.LhShareBoard
import com.jalvetec.smartoon.utils.PosterShareBoard
import com.jalvetec.smartoon.utils.PosterShareData
import com.jalvetec.smartoon.utils.getPoster
import com.jalvetec.smartoon.utils.openVideo
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Sharing my works: the list and details, the personalised share page, the share sheets, the poster, full-screen play. */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    private lateinit var server: StubServer
    /**
     * Taken once after logging in, so every direct server query in a test acts as the same user.
     */
    private lateinit var cookie: String

    @Before
    fun setUp() {
        server = Jobs.server()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        Jobs.logIn()
        cookie = AccountUtils.getCookieString()
    }

    @After
    fun tearDown() = server.stop()

    /** A video published as PublishPresenter does; its id. */
    private fun publish(title: String): String {
        // The publish request goes through the app's Retrofit API and blockingFirst waits for it,
        // so the video exists before the listing is read.
        RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java).publishVideo(hashMapOf(
                "url" to "res/video/preview_v.mp4", "thumbnailUrl" to "res/img/tpl_v1.png", "title" to title,
                "description" to "A walk", "direction" to ValueOf.TemplateOptimized.Orientation.Vertical.value)).blockingFirst()
        // Each test publishes once, and the first entry of the published-video listing supplies
        // its id.
        return Jobs.get(server, "user/video?fileType=27", cookie).asJsonArray[0].asJsonObject["id"].asString
    }

    /**
     * As in pageList, the list is measured and laid out at 1080 by 1920 so its rows exist to be
     * found and clicked.
     */
    private fun laidOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Reads the first item of the primary clip, which fails if nothing was copied.
     */
    private fun clip(activity: Activity) = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()

    /**
     * reified lets the expected class be checked and built from the type argument alone, and the
     * call fails if the last start was a different screen.
     */
    private inline fun <reified T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    // My works are listed; a cover opens the details, the share icon the share board with the personalised row.
    // Each row of the share board makes its call with the video's link: message, e-mail, Twitter, Facebook, copy.
    @Test
    fun picksAWorkAndSharesItOnEachSheet() {
        val id = publish("Morning walk")
        val center = Robolectric.buildActivity(ShareCenterActivity::class.java).setup().get()
        center.findViewById<View>(R.id.tv_share_center_share_work).performClick()
        val works = follow<ShareMineWorkActivity>(center)
        Jobs.settle(1000)
        val list = laidOut(works.findViewById(R.id.recycler_list))
        assertTrue(Jobs.withText(list, "Morning walk") != null)
        // findViewById on the list returns the first matching view, so these taps hit the first
        // work's cover and share icon.
        list.findViewById<View>(R.id.iv_share_mine_work_img).performClick()
        val details = follow<ShareMineWorkDetailsActivity>(works)
        assertEquals("Morning walk", details.findViewById<TextView>(R.id.tv_share_mine_work_details_title).text.toString())
        list.findViewById<View>(R.id.iv_share_mine_work_share).performClick()
        val board = follow<IndividuationShareBoard>(works)
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.individuation_layout).visibility)

        // The plain share link adds temp=false and an empty title to the video id, and each row
        // below must carry it.
        val link = UrlHelper.getShareBaseUrl() + "/share?videoId=$id&temp=false&title="
        board.findViewById<View>(R.id.message_tv).performClick()
        val sms = shadowOf(board).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The message row builds a SENDTO intent whose sms_body ends with the link.
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(link))
        board.findViewById<View>(R.id.email_tv).performClick()
        // The e-mail row wraps the mail intent under EXTRA_INTENT; the inner intent is typed
        // message/rfc822 and its text is exactly the link.
        val mail = shadowOf(board).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT))
        board.findViewById<View>(R.id.twitter_tv).performClick()
        val tweet = shadowOf(board).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, tweet.action)
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        board.findViewById<View>(R.id.copy_tv).performClick()
        assertEquals(link, clip(board))
        // Robolectric neither creates the manifest's providers nor grants the install-time INTERNET permission; Android does.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        shadowOf(board.application).grantPermissions(android.Manifest.permission.INTERNET)
        board.findViewById<View>(R.id.facebook_tv).performClick()
        val facebook = shadowOf(board).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", facebook.intent.component!!.className)
        assertEquals(com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), facebook.requestCode)
        assertEquals(link, facebook.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!.getString("link"))
    }

    // The personalised page is for VIPs only; a VIP sets a link button and a poster cover, shares, and the server keeps the settings.
    // Rule: the copied link is the one the server made.
    @Test
    fun personalisedShareIsForVipsAndCopiesTheServersLink() {
        val id = publish("Morning walk")
        val works = Robolectric.buildActivity(ShareMineWorkActivity::class.java).setup().get()
        Jobs.settle(1000)
        laidOut(works.findViewById(R.id.recycler_list)).findViewById<View>(R.id.iv_share_mine_work_share).performClick()
        val toBoard = shadowOf(works).nextStartedActivity
        val board = Robolectric.buildActivity(IndividuationShareBoard::class.java, toBoard).setup().get()
        board.findViewById<View>(R.id.tv_share_individuation).performClick()
        Jobs.settle(300)
        // Without VIP, the personalised row starts nothing and opens VipTipsDialog instead.
        assertNull(shadowOf(board).nextStartedActivity)
        assertTrue(board.supportFragmentManager.fragments.any { it.javaClass.simpleName == "VipTipsDialog" })

        // The test's own call makes the account a VIP (as a paid order would).
        AccountMgr.saveAccountInfo(AccountMgr.getAccountInfo()!!.copy(levelType = 1))
        // The board is rebuilt from the same intent after the account change, so it reads the VIP
        // level when it is created.
        val vipBoard = Robolectric.buildActivity(IndividuationShareBoard::class.java, toBoard).setup().get()
        vipBoard.findViewById<View>(R.id.tv_share_individuation).performClick()
        val custom = follow<CustomShareActivity>(vipBoard)
        Jobs.settle(1500)
        custom.findViewById<View>(R.id.show_edit_layout).performClick()
        custom.findViewById<View>(R.id.tv_edit_link).performClick()
        val setting = follow<LinkSettingActivity>(custom)
        Jobs.settle(800)
        setting.findViewById<View>(R.id.rb_show).performClick()
        setting.findViewById<EditText>(R.id.et_copywriting_title).setText("Visit us")
        setting.findViewById<EditText>(R.id.et_link).setText("https://shop.example/walk")
        setting.findViewById<View>(R.id.tv_topback_right).performClick()
        assertTrue(setting.isFinishing)
        // The setting screen's result is handed to the custom screen by hand, since built
        // activities do not pass results to each other; the button then shows the chosen title.
        shadowOf(custom).receiveResult(Intent(custom, LinkSettingActivity::class.java), shadowOf(setting).resultCode, shadowOf(setting).resultIntent)
        Jobs.settle(200)
        assertEquals("Visit us", custom.findViewById<TextView>(R.id.btn_link).text.toString())
        custom.findViewById<View>(R.id.btnResetBg).performClick()
        val posters = follow<SharePosterActivity>(custom)
        Jobs.settle(1000)
        // Walks the poster screen's view tree one level at a time, where each level is the
        // children of the one before. The walk stops at an empty level, so the first RecyclerView
        // met is the shallowest one.
        val list = generateSequence(listOf<View>(posters.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }
                    .takeIf { it.isNotEmpty() } }.flatten().filterIsInstance<RecyclerView>().first()
        // Tapping a poster finishes the screen with the poster's path in its result, which is
        // later expected as the stored attachUrl.
        laidOut(list).findViewById<View>(R.id.iv_poster).performClick()
        assertTrue(posters.isFinishing)
        shadowOf(custom).receiveResult(Intent(custom, SharePosterActivity::class.java), shadowOf(posters).resultCode, shadowOf(posters).resultIntent)
        Jobs.settle(200)
        custom.findViewById<View>(R.id.tv_topback_right).performClick()
        // The top-right action is tapped twice, and the share sheet is followed only after both
        // taps and the pause.
        custom.findViewById<View>(R.id.tv_topback_right).performClick()
        Jobs.settle(1000)
        val sheet = follow<LhShareBoard>(custom)
        sheet.findViewById<View>(R.id.copy_tv).performClick()
        val copied = clip(sheet)
        // The share id is whatever follows videoId= in the copied link, since that link carries no
        // other parameter.
        val shareId = copied.substringAfter("videoId=")
        // The server's share record ties the share id to the published video and keeps the link
        // button and the poster path set above.
        val stored = Jobs.get(server, "share/video?id=$shareId", cookie).asJsonObject
        assertEquals(id, stored["videoId"].asString)
        assertEquals("https://shop.example/walk", stored["button"].asJsonObject["link"].asString)
        assertEquals(shadowOf(posters).resultIntent.getStringExtra("path"), stored["attachUrl"].asString)
        // The copied link carries only the server's share id, without the temp and title
        // parameters of the plain link.
        assertEquals(UrlHelper.getShareBaseUrl() + "/share?videoId=$shareId", copied)
    }

    // The poster (drawn for real: native graphics) carries a QR code that decodes to the share link; the poster board saves it to the gallery.
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun posterQrCodeDecodesToTheShareLinkAndSaves() {
        // This activity is the context the poster is drawn with.
        val video = Robolectric.buildActivity(VideoPlayActivity::class.java, Intent().putExtra("video_play_url",
                com.jalvetec.business.data.VideoData().apply { url = "res/video/preview_v.mp4"; title = "Walk" })).setup().get()
        val link = UrlHelper.getShareBaseUrl() + "/share?videoId=v-9&temp=false&title="
        var path: String? = null
        // The callback receives the saved poster's file path, which is read only after the pause.
        getPoster(video, ValueOf.TemplateOptimized.Orientation.Vertical, "v-9", arrayOf("", "res/img/tpl_v1.png"), "Demo", "Walk", link) { path = it }
        Jobs.settle(1500)
        val poster = BitmapFactory.decodeFile(path!!)
        val pixels = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
        // The poster's pixels are decoded as a QR code, which works because native graphics draw
        // real pixels.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(poster.width, poster.height, pixels))))
        assertEquals(link, decoded.text)

        // The board is given the poster file's path under DATA_KEY.
        val board = Robolectric.buildActivity(PosterShareBoard::class.java, Intent().putExtra(PosterShareBoard.DATA_KEY,
                PosterShareData(path!!, "test"))).setup().get()
        Jobs.settle(500)
        val gallery = File(android.os.Environment.getExternalStorageDirectory(), "jalvetec")
        (board.findViewById<android.view.ViewGroup>(R.id.poster_share_layout)).getChildAt(0).performClick()
        Jobs.settle(800)
        assertEquals(1, gallery.listFiles()!!.size)
    }

    // An uploaded video, previewed in the file manager, plays full screen; its share row copies a share link.
    @Test
    fun playsAVideoFullScreenAndShares() {
        val clip = File(android.os.Environment.getExternalStorageDirectory(), "walk.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Uploads the 64-byte file as the user's video, ignoring progress, and waits for the
        // upload to finish.
        com.jalvetec.smartoon.utils.uploadFileWithUser(clip, hashMapOf("name" to "Evening walk"), { _: Int, _: Long -> }).blockingFirst()
        val manager = Robolectric.buildActivity(com.jalvetec.smartoon.ui.share.manager.ManagerFileActivity::class.java).setup().get()
        // Page 1 of the manager is the videos page.
        manager.findViewById<androidx.viewpager.widget.ViewPager>(R.id.manager_file_viewpager).currentItem = 1
        Jobs.settle(1000)
        val videos = manager.supportFragmentManager.fragments.first { it is com.jalvetec.smartoon.ui.share.manager.MgrVideoFragment }
        laidOut(videos.view!!.findViewById(R.id.recycler_list)).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val preview = Robolectric.buildActivity(com.jalvetec.smartoon.ui.share.manager.MgrPreviewActivity::class.java,
                shadowOf(manager).nextStartedActivity).setup().get()
        preview.findViewById<View>(com.belrelia.mediakit.R.id.iv_play).performClick()
        val play = follow<VideoPlayActivity>(preview)
        val played = play.intent.getSerializableExtra("video_play_url") as com.jalvetec.business.data.VideoData
        // The player receives the same url the server stored for the uploaded video.
        assertEquals(Jobs.get(server, "user/video?fileType=26", cookie).asJsonArray[0].asJsonObject["url"].asString, played.url)
        play.findViewById<View>(R.id.copy_tv).performClick()
        // Only the link's prefix is checked, since the id after it comes from the server.
        assertTrue(clip(play).startsWith(UrlHelper.getShareBaseUrl() + "/share?videoId="))
    }
}
