/*
 * Base activity for full-screen video pages: it inflates a share overlay into the root layout,
 * moves the status bar view on top, and connects a FullScreenMediaPlayer's callbacks to screen
 * orientation and overlay visibility. Its lifecycle overrides pass pause, resume and destroy on to
 * the player. The isOnPaused flag and a home-key watcher decide when the player is resumed.
 * Subclasses supply the share data and handle share-item clicks, while a lazily built ShareHelper
 * reports share attempts and results as analytics events.
 */
package com.jalvetec.smartoon.ui.common

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.HomeKeyWatcher
import com.jalvetec.framework.utils.function.PullDownInject
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.Orientation.Horizontal
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.Orientation.Square
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.Orientation.Vertical
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.function.FullScreenShareHelper
import com.jalvetec.smartoon.ui.common.widget.FullScreenMediaPlayer
import com.jalvetec.smartoon.utils.PosterShareBoard
import com.jalvetec.smartoon.utils.PosterShareData
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.ShareHelper
import com.jalvetec.smartoon.utils.ShareVideoData
import com.jalvetec.smartoon.utils.eventCallback
import com.jalvetec.smartoon.utils.getPoster
import com.jalvetec.smartoon.utils.getShareChannel
import com.orhanobut.logger.Logger

abstract class AbsFullScreenVideoActivity<D : IBasePresenter> : BaseActivity<D>() {

    /**
     * Set in onPause, or in onStop after a home press; onResume calls handleResume only while it
     * is true, so the first onResume after creation does not resume the player.
     */
    private var isOnPaused = false
    /**
     * Set by the home-key listener and cleared in every onStart, so only a stop caused by the home
     * key pauses the player inside onStop.
     */
    private var pressHome = false
    /**
     * Null until init looks it up; the callbacks wired there assume it has been found.
     */
    protected var videoPlayer: FullScreenMediaPlayer? = null

    /**
     * The click event always carries channel and page_name; key_id is added only when the data is
     * a ShareVideoData.
     */
    protected val shareHelper by lazy {
        ShareHelper(this).apply {
            doShare = { data, channel ->
                eventU("click_video_share_from_id", hashMapOf<String, String>().apply {
                    put("channel", channel.getShareChannel())
                    put("page_name", data.page)
                    if (data is ShareVideoData) {
                        put("key_id", data.videoId)
                    }
                })
            }

            onSuccess {
                eventCallback("callback_video_share_from_id", "success", it,
                    getPageName(), ""
                )
            }

            // The throwable is not reported; only the channel and the current page name go into
            // the failure event.
            error1 = { s: SHARE_MEDIA, throwable: Throwable ->
                eventCallback("callback_video_share_from_id", "failure", s,
                    getPageName(), ""
                )
            }
        }
    }

    /**
     * Sends the view record through the common API; success and failure are both only logged, and
     * nothing is retried.
     */
    fun recordBrowser(videoId: String, type: Int) {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java).recordBrowser(videoId, type)
            .buildScheduler().subscribe({
                Logger.t(TAG).d("记录播放量成功 ", it.code)
            }, {
                Logger.t(TAG).d("记录播放量失败 => %s", it.localizedMessage)
            })
    }

    private val homeKeyWatcher by lazy { HomeKeyWatcher(this) }

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance within the process.
         */
        var mobileNetYes = false
    }


    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            setHideNavigation(true)
            setSteep(true)
            setPortraitScreenOrientation(true)
            setUseStatusBar(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Watching starts here and again in each onStart, and stops in onStop, so the watcher is
        // active only while the activity is started.
        homeKeyWatcher.startWatch()
        homeKeyWatcher.setOnHomePressedListener {
            pressHome = true
        }
    }

    abstract fun getPosterShareData(): ShareVideoData
    abstract fun setPosterShareData(data: ShareVideoData)

    override fun onStart() {
        homeKeyWatcher.startWatch()
        pressHome = false
        super.onStart()
    }

    override fun init(savedInstanceState: Bundle?) {
        // The first child of the content frame is the activity's own root layout; inflating with
        // it as parent attaches the share overlay on top of the existing views.
        val rootView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        LayoutInflater.from(this).inflate(R.layout.layout_full_screen_mediaplayer_share, rootView)
        val shareContent = findViewById<View>(R.id.layout_full_screen_share)
        // The empty handler consumes taps on the overlay so they do not fall through to the player
        // underneath.
        shareContent.click { }
        findViewById<TextView>(R.id.tv_full_screen_replay).round(16.5f.dip2px(), 0, 1.0f, -1)
        // Replay hides the overlay and restarts playback from the player.
        findViewById<TextView>(R.id.tv_full_screen_replay).click{
            findViewById<ConstraintLayout>(R.id.layout_full_screen_share).setVisible(false)
            videoPlayer?.start()
        }
        FullScreenShareHelper.bindShare(this).itemClick = { shareItem(it) }
        val contentLayout = findViewById<View>(R.id.video_play_content_layout)
        contentLayout.click {
            //用来拦截点击事件
        }
        //把返回按钮移到内容根布局的最上层
        val imgBack = findViewById<View>(R.id.status_bar)
        // The layout params are saved before removal so the view keeps its size when re-added;
        // adding it last puts it above all other children.
        val lp1 = imgBack.layoutParams
        (imgBack.parent as ViewGroup).removeView(imgBack)
        rootView.addView(imgBack, lp1)

        videoPlayer = findViewById(R.id.video_player)
        videoPlayer?.apply {
            // When entering full screen (it = true), the activity switches to landscape and hides
            // the content layout. If the share overlay is showing, every child except layout_share
            // is hidden, so only the share row remains. Leaving full screen reverses this.
            setOnFullScreenChangeSize {
                requestedOrientation = if(!it) SCREEN_ORIENTATION_PORTRAIT else SCREEN_ORIENTATION_LANDSCAPE
                if (it) {
                    this@AbsFullScreenVideoActivity.findViewById<View>(R.id.video_play_content_layout).setVisible(false)
                }
                val shareContent = this@AbsFullScreenVideoActivity.findViewById<View>(R.id.layout_full_screen_share)
                if (shareContent.isVisible) {
                    val shareInflateView = this@AbsFullScreenVideoActivity.findViewById<ViewGroup>(R.id.layout_full_screen_share)
                    shareInflateView.children.forEach { view ->
                        if (view.id != R.id.layout_share) {
                            view.setVisible(!it)
                        }
                    }
                }
            }
            setPullDown {
                onBackPressed()
            }
            // When playback ends, the overlay is shown. Its children other than layout_share are
            // visible only outside full screen, matching the rule used when full screen changes.
            onEnd = {
                this@AbsFullScreenVideoActivity.findViewById<View>(R.id.layout_full_screen_share).setVisible(true)
                this@AbsFullScreenVideoActivity.findViewById<ViewGroup>(R.id.layout_full_screen_share).children.forEach { view ->
                    if (view.id != R.id.layout_share) {
                        view.setVisible(!isFullScreen())
                    }
                }
            }
            // Controller visibility drives the content layout, but showContentLayout keeps it
            // hidden in full screen.
            onControllerVisibleChange = {
                showContentLayout(it)
            }
        }

        // A pull-down gesture on the activity also goes back, as the player's own pull-down does.
        PullDownInject.inject(this) {onBackPressed()}
    }

    private fun showContentLayout(it: Boolean) {
        // Requires videoPlayer to be set, which holds because this is only called from the
        // player's callback.
        if (videoPlayer?.isFullScreen()!!) {
            findViewById<View>(R.id.video_play_content_layout).setVisible(false)
        } else {
            findViewById<View>(R.id.video_play_content_layout).setVisible(it)
        }
    }

    override fun onPause() {
        super.onPause()
        isOnPaused = true
        findViewById<FullScreenMediaPlayer>(R.id.video_player).onPause()

        // The exit transition is applied on every pause, not only when finishing.
        overridePendingTransition(R.anim.fade_in, R.anim.down_out)
    }

    override fun onResume() {
        super.onResume()
        // Skips resuming when no pause was recorded since the last resume.
        if(!isOnPaused) return
        isOnPaused = false
        handleResume()
    }

    override fun onStop() {
        // On a home press the player is paused here as well and the flag is set, so the next
        // onResume resumes it.
        if (pressHome) {
            isOnPaused = true
            findViewById<FullScreenMediaPlayer>(R.id.video_player).onPause()
        }
        super.onStop()
        homeKeyWatcher.stopWatch()
    }

    /**
     * Subclasses can override this to change what happens when playback resumes after a pause.
     */
    protected open fun handleResume() {
        findViewById<FullScreenMediaPlayer>(R.id.video_player).onResume()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<FullScreenMediaPlayer>(R.id.video_player).onDestroy()
    }

    override fun onBackPressed() {
        // When the player reports it handled back, the activity is forced to portrait and stays
        // open; otherwise the normal back behaviour runs.
        if (findViewById<FullScreenMediaPlayer>(R.id.video_player).handleBackPressed()) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            return
        }

        super.onBackPressed()
    }

    protected open fun shareItem(item: SHARE_MEDIA) {
    }

    private fun sharePoster() {
        // Builds a poster from the subclass's share data; a missing nickname becomes an empty
        // author name, and the pictures are ordered head image then cover.
        val data = getPosterShareData()
        val title = data.title
        val authorName = data.userInfo?.nickname ?: ""
        val headImgUrl = data.userInfo?.headImgUrl

        val videoId = data.videoId
        val pics = arrayOf(headImgUrl.getRealUrl(), data.cover.getRealUrl())
        val qrCodeUrl = data.getRealShareUrl()

        // Matches by comparing string forms, so any direction other than Horizontal or Vertical
        // falls to Square.
        val direction = when(data.direction.toString()) {
            Horizontal.value.toString() -> Horizontal
            Vertical.value.toString() -> Vertical
            else -> Square
        }
        showLoadingDialog(getString(R.string.building))
        getPoster(
            this,
            direction,
            videoId,
            pics,
            authorName,
            title,
            qrCodeUrl
        ) {
            // The loading dialog is hidden before the result is checked. A non-null poster is
            // wrapped with the page name and opened in PosterShareBoard under posterDataKey, while
            // null shows a failure dialog.
            hideLoadingDialog()
            if (it != null) {
                val data = PosterShareData(it, getPageName())
                startActivity(Intent(this, PosterShareBoard::class.java).apply {
                    putExtras(bundleOf("posterDataKey" to data))
                })
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                getDialogInstance(getString(R.string.i_know), getString(R.string.gen_poster_failed), true)
                    .show(supportFragmentManager, "")
            }
        }
    }

}
