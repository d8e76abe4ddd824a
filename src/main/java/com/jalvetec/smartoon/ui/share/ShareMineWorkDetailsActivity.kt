/*
 * Plays one shared work's video and shows its title, description and time, all read from the
 * launching intent's extras. Tapping the share icon opens a share flow. The isHorizontal extra
 * decides the video container's layout: initDirection sets the normal size at start-up. When the
 * media controller toggles fullscreen, horizontal works rotate the screen and vertical works
 * stretch the container in place. onConfigurationChanged then switches between fullscreen and
 * normal parameters after a rotation. Back presses leave fullscreen before they close the
 * activity.
 */
package com.jalvetec.smartoon.ui.share

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.PullDownInject
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.widget.JalveTecMediaController
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.gotoShareIndividuationVideo
import com.jalvetec.smartoon.utils.shareTitle
import kotlinx.android.synthetic.main.activity_share_mine_work_details.*

class ShareMineWorkDetailsActivity : BaseActivity<BasePresenter>(), View.OnClickListener, JalveTecMediaController.OnFullScreenChangeListener {
    // The container's params as configured by initDirection; because it is lateinit, reading it
    // before init has called initDirection throws.
    lateinit var normalLayoutParams:ConstraintLayout.LayoutParams
    // Read once, on first access, from the isHorizontal extra; a missing extra counts as
    // horizontal.
    val isHorizontal by lazy {
        intent.extras.getBoolean("isHorizontal", true)
    }

    // The media controller calls this when fullscreen toggles. Horizontal works only request an
    // orientation, and the layout change follows in onConfigurationChanged once the screen
    // rotates. Vertical works stay portrait, so the container is resized here: fullscreen hides
    // the info panel and fills the parent, and leaving it restores 200x360 dp with 87 dp side
    // margins. The top margin is only touched on notched screens.
    override fun onFullScreenChange(isFullScreen: Boolean) {
        if(isHorizontal){
            requestedOrientation = if (!isFullScreen) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }else{
            if(isFullScreen){
                ViewUtils.setViewVisible(ff_share_mine_layout,false)
                val params = ff_video_view_parent.layoutParams as ConstraintLayout.LayoutParams
                if(hasNotchInScreen()){
                    params.topMargin = 0
                }
                params.leftMargin = 0
                params.rightMargin = 0
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.dimensionRatio = null
            }else{
                ViewUtils.setViewVisible(ff_share_mine_layout,true)
                if(isHorizontal){
                    ff_video_view_parent.layoutParams = normalLayoutParams
                }else{
                    val params = ff_video_view_parent.layoutParams as ConstraintLayout.LayoutParams
                    if(hasNotchInScreen()){
                        params.topMargin = ValueOf.NotchScreen.MARGIN_TOP
                    }
                    params.marginStart = ViewUtils.dip2px(87f)
                    params.marginEnd = ViewUtils.dip2px(87f)
                    params.height = ViewUtils.dip2px(360f)
                    params.width = ViewUtils.dip2px(200f)
                }

            }

            // A vertical work changes size without any rotation, so the video view must re-measure
            // against the new container itself.
            this.video_view.refreshVideoSize()
        }

        // Hands PullDownInject a callback that calls onBackPressed only while the video is
        // fullscreen, which then leaves fullscreen instead of finishing.
        PullDownInject.inject(this) {
            if(video_view.isFullScreen){
                onBackPressed()
            }
        }
    }

    // Fills the text views from the extras, then sets the cover and video and starts autoplay.
    // initDirection runs last so the container size matches the work's orientation.
    override fun init(savedInstanceState: Bundle?) {
        title_bar_title_tv.visibility = View.INVISIBLE
        iv_share_mine_icon.setOnClickListener(this)
        val bundle = intent.extras
        tv_share_mine_work_details_title.text = LhStringUtils.getSubStrEnd(bundle.getString("title"), 12)
        tv_share_mine_work_details_desc.text = bundle.getString("desc")
        // A missing time extra becomes 0 before it is formatted.
        tv_share_mine_work_details_time.text = DateTools.formatTimeLimit(bundle.getLong("time", 0L))
        
        val thumbnail = bundle.getString("thumbnail")
        video_view.setCoverUrl(thumbnail)
        // The url extra is resolved through getRealUrl before parsing, whereas onClick passes the
        // raw extra to the share flow.
        val videoUrl = getRealUrl(bundle.getString("url"))
        val videoUri = Uri.parse(videoUrl)
        video_view!!.setVideoURI(videoUri)
        // Registers this activity as the listener, so onFullScreenChange fires from the
        // controller.
        video_view.setOnFullScreenChangeSize(this)
        video_view.setPlayWhenReady(true)
        video_view.isNeedShowTime = false
        initDirection()
    }

    // Applies the normal, non-fullscreen size. Vertical works get 200x350 dp with 87 dp side
    // margins; horizontal works fill the width at 180 dp high with 11 dp margins. It runs again
    // from setNormalLayoutParams after rotating back to portrait.
    private fun initDirection(){
        val params = ff_video_view_parent.layoutParams as ConstraintLayout.LayoutParams
        if(!isHorizontal){
            params.marginStart = ViewUtils.dip2px(87f)
            params.marginEnd = ViewUtils.dip2px(87f)
            params.height = ViewUtils.dip2px(350f)
            params.width = ViewUtils.dip2px(200f)
        }else{
            params.marginStart = ViewUtils.dip2px(11f)
            params.marginEnd = ViewUtils.dip2px(11f)
            params.height = ViewUtils.dip2px(180f)
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
        // Keeps a reference to the container's own params object.
        normalLayoutParams = params

        //设置圆角
        ff_video_view_parent.round(10f)
        ff_video_view_parent.clipChildren = true
        video_view.round(10f)
        video_view.clipChildren = true
    }

    // Only the share icon is handled. It forwards the id, the title formatted by shareTitle, the
    // resolved thumbnail, the description, the raw url and the direction extra (0 when absent) to
    // gotoShareIndividuationVideo.
    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.iv_share_mine_icon -> {
                val bundle = intent.extras
                val workId = bundle.getString("id")
                val workName = shareTitle(bundle.getString("title"))
                val thumbnail = getRealUrl(bundle.getString("thumbnail"))
                val desc = bundle.getString("desc")
                val videoSize = bundle.getInt("direction", 0)
                gotoShareIndividuationVideo(
                    this, workId, workName,
                    thumbnail, desc, false,
                    "", false, bundle.getString("url"),videoSize)
            }
        }
    }


    override fun getResId(): Int {
        return R.layout.activity_share_mine_work_details
    }

    // Starts playback on return to the activity unless the video is already playing.
    override fun onResume() {
        super.onResume()
        if(!this.video_view.isPlaying()){
            video_view.start()
        }
    }

    // Landscape counts as fullscreen and hides the info panel; portrait restores the normal size
    // through initDirection. The new orientation is passed on so the video view sizes to it.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //检查屏幕方向
        when(newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {//横向，全屏
                setFullScreenLayoutParams()
            }
            Configuration.ORIENTATION_PORTRAIT -> {//竖向，非全屏
                setNormalLayoutParams()
            }

        }
        this.video_view.refreshVideoSize(newConfig.orientation)
    }

    // Same parameters as the vertical fullscreen branch of onFullScreenChange: margins are cleared
    // (the top one only on notched screens), the size matches the parent and any dimension ratio
    // is removed.
    fun setFullScreenLayoutParams() {
        ViewUtils.setViewVisible(ff_share_mine_layout,false)
        val params = ff_video_view_parent.layoutParams as ConstraintLayout.LayoutParams
        if(hasNotchInScreen()){
            params.topMargin = 0
        }
        params.leftMargin = 0
        params.rightMargin = 0
        params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        params.dimensionRatio = null
    }
    fun setNormalLayoutParams(){
        ViewUtils.setViewVisible(ff_share_mine_layout,true)
        initDirection()
    }

    // The video view is released before the base destroy runs.
    override fun onDestroy() {
        video_view.onDestroy()
        super.onDestroy()
    }

    // Pauses the video whenever the activity leaves the foreground; onResume starts it again.
    override fun onPause() {
        super.onPause()
        video_view.onPause()
    }

    // attachBaseContext runs before onCreate, so the wrapper is in place before any service
    // lookup. Every other service name falls through to the wrapped context unchanged.
    override fun attachBaseContext(newBase: Context) {
        // Audio service is taken from the application context
        super.attachBaseContext(object : ContextWrapper(newBase) {
            override fun getSystemService(name: String): Any? {
                return if (AUDIO_SERVICE == name) {
                    applicationContext.getSystemService(name)
                } else super.getSystemService(name)
            }
        })
    }

    // In fullscreen, back toggles the fullscreen button and stops, so the first press exits
    // fullscreen and only a second press closes the activity.
    override fun onBackPressed() {
        if(this.video_view.isFullScreen){
            this.video_view.clickFullScreenBtn()
            return
        }
        super.onBackPressed()
    }
}
