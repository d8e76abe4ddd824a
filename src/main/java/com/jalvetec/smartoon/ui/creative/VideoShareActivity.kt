/*
 * Shows an exported video in a player and offers several ways to use it: sharing it, opening a
 * custom share page behind a VIP check, submitting it to a competition, and saving it to the
 * gallery. init reads the launch extras and validates them with checkParams before it sets up the
 * player, the ShareHelper callbacks, the share views and the layout; if a required key is missing,
 * the activity finishes at once. The layout depends on `optimized`. updateOptimized sets the
 * player's starting size, and onFullScreenChange either reshapes the player or rotates the screen.
 * The back icon, the Back key and the save-success dialog all leave through goHome, which posts
 * GO_HOME on RxBus before finishing.
 */
package com.jalvetec.smartoon.ui.creative

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.framework.utils.function.toggleVisible
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.JalveTecMediaController
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.widget.dialog.getScoreDialog
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.creative.util.saveVideoToGallery
import com.jalvetec.smartoon.ui.share.CustomShareActivity
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip
import com.jalvetec.smartoon.utils.ShareHelper
import com.jalvetec.smartoon.utils.ShareVideoData
import com.jalvetec.smartoon.utils.gotoMarkets
import com.jalvetec.smartoon.utils.gotoWebActivity
import com.jalvetec.smartoon.utils.initShareView
import com.jalvetec.smartoon.utils.shareIndividuationHelper
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_video_share.*

class VideoShareActivity : BaseActivity<BasePresenter>(), View.OnClickListener, JalveTecMediaController.OnFullScreenChangeListener {
    // These are the keys of the launch extras. checkParams requires the path, title, thumbnail and
    // id keys; the two gallery keys are optional and default to empty strings.
    companion object {
        const val KEY_VIDEO_URL = "videoUrl"
        const val KEY_VIDEO_PATH = "videoPath"
        const val KEY_VIDEO_TITLE = "videoTitle"
        const val KEY_THUMBNAIL_PATH = "thumbnailPath"
        const val KEY_VIDEO_ID = "videoId"
        const val KEY_GALLERY_VIDEO_ID = "galleryVideoId"
        const val KEY_GALLERY_VIDEO_TITLE = "galleryVideoTitle"
    }

    lateinit var mShareHelper: ShareHelper
    // This is read once, when the activity is constructed, so later changes to the template model
    // do not affect this screen. It is compared with the vertical and horizontal constants to
    // choose the starting layout and the full-screen behaviour.
    val optimized = SceneEntitySetMgr.mTemplateModel.optimized
    var mVideoPath: String = ""
    private var mVideoUrl: String = ""
    var mVideoTitle: String = ""
    var mThumbnailPath: String = ""
    var mVideoId: String = ""
    var mGalleryVideoTitle: String = ""
    // saveToGallery uses the gallery title and id in place of the generated name and mVideoId, but
    // only when both are non-empty.
    var mGalleryVideoId: String = ""

    override fun getPageName(): String = "导出视频分享页"

    override fun getResId(): Int = R.layout.activity_video_share

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.hideNavigation = true
        activityConfig.statusBarTransparent = true
        activityConfig.portraitScreenOrientation = true
    }

    override fun init(savedInstanceState: Bundle?) {
        iv_back.setOnClickListener(this)
        tv_video_share_save_to_gallery.setOnClickListener(this)
        val bundle = intent.extras
        // checkParams returns false for a null bundle, so the extra null test only lets the
        // compiler smart-cast. Before the reads below, checkParams has confirmed that the path,
        // title, thumbnail and id keys are present.
        if (checkParams(bundle) && bundle != null) {
            mVideoUrl = bundle.getString(KEY_VIDEO_URL)!!
            mVideoPath = bundle.getString(KEY_VIDEO_PATH)!!
            mVideoTitle = bundle.getString(KEY_VIDEO_TITLE)!!
            mThumbnailPath = bundle.getString(KEY_THUMBNAIL_PATH)!!
            mVideoId = bundle.getString(KEY_VIDEO_ID)!!
            mGalleryVideoTitle = bundle.getString(KEY_GALLERY_VIDEO_TITLE, "")
            mGalleryVideoId = bundle.getString(KEY_GALLERY_VIDEO_ID, "")
            // The player plays the local file path and shows the thumbnail path as its cover
            // image.
            video_share_view.setVideoURI(Uri.parse(mVideoPath))
            video_share_view.setCoverUrl(mThumbnailPath)
            mShareHelper = ShareHelper(this)
            // A successful share shows the score dialog and then a toast. An error appends the
            // exception's localized message to the failure text, and a cancel shows its own toast.
            mShareHelper.onStart {

            }.onSuccess {
                showScoreDialog()
                ToastUtils.show(getString(R.string.share_success))
            }.onError {
                ToastUtils.show(getString(R.string.share_failed) + it.localizedMessage)
            }.onCancel {
                ToastUtils.show(getString(R.string.share_cancel))
            }
            // This data feeds the extra share layout. Its direction value follows
            // SceneEntitySetMgr.isVertical rather than `optimized`.
            val shareData = ShareVideoData().apply {
                page = getPageName()
                cover = mThumbnailPath
                url = mVideoPath
                videoId = mVideoId
                title = mVideoTitle
                isShowIndividuation = true
                direction = if (SceneEntitySetMgr.isVertical()) {
                    ValueOf.TemplateOptimized.Orientation.Vertical.value
                } else {
                    ValueOf.TemplateOptimized.Orientation.Horizontal.value
                }
            }
            // checkCallBack toggles the share bar each time it fires. The individuation click goes
            // through doActionWithVip, and the last lambda passed to it opens CustomShareActivity
            // with shareData under the "share_data" key.
            shareIndividuationHelper(extra_share_layout, shareData, this, isShowIndividuation = shareData.isShowIndividuation, checkCallBack = {
                cl_video_share_bar.toggleVisible()
            }, individuationClick = {
                doActionWithVip(VIPMgr.FEATURE.FEATURE_SHARE, ValueOf.VipRequestCode.CUSTOM_SHARE, supportFragmentManager, "VideoShareActivity", "导出视频分享", true, true, {
                    if (shareData is ShareVideoData) {
                        val intent = Intent(this, CustomShareActivity::class.java)
                        intent.putExtras(bundleOf("share_data" to shareData))
                        startActivity(intent)
                    }
                })

            })
            val shareBarVisibleView = mutableListOf<View>().apply {
                for (index in 0 until extra_share_layout.childCount) {
                    val child = extra_share_layout.getChildAt(index)
                    if (child.id != R.id.competition_layout && child.visibility == View.VISIBLE) {
                        add(child)
                    }
                }
            }
            val competitionLayout = extra_share_layout.findViewById<ConstraintLayout>(R.id.competition_layout)
            // The submit button sends the current id, URL, thumbnail path and title through
            // commit.
            competitionLayout.findViewById<TextView>(R.id.btn_competition).click {
                commit(mVideoId, mVideoUrl, mThumbnailPath, mVideoTitle)
            }

            // initShareView hands its lambda an argument that is passed straight to shareVideo.
            // The lambda builds a fresh ShareVideoData with its own page name, so shares from this
            // bar are labelled apart from the extra share layout.
            initShareView(share_bar) {
                val data = ShareVideoData()
                data.videoId = mVideoId
                data.title = mVideoTitle
                data.cover = "https://resource.example/" + mThumbnailPath
                data.page = "保存成功提醒栏"
                mShareHelper.shareVideo(data, it)
            }
            // This must run after shareIndividuationHelper has set the visibility of the
            // competition, individuation and poster layouts. The check layout is shown only if at
            // least one of them is visible.
            cb_check_layout.setVisible(
                    competition_layout.visibility == View.VISIBLE || individuation_layout.visibility == View.VISIBLE || poster_share_layout.visibility == View.VISIBLE
            )
            video_share_view.setOnFullScreenChangeSize(this)
            tv_video_share_save_to_gallery.roundHeight(parseColor("#D20000"))
            updateOptimized()
            // The score dialog can therefore appear as soon as the screen opens, and again after
            // each successful share.
            showScoreDialog()
        } else {
            finish()
        }
    }

    // Submits the work under the competition id from CompetitionMgr. A response code of 200 shows
    // the confirmation dialog, and any other code shows a generic failure toast. A network error
    // shows its message only when that message is non-null, and its stack trace is always printed.
    private fun commit(videoId: String, url: String, thumbnailUrl: String, title: String) {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CompetitionApi::class.java)
                .commitCompetitionWorks(videoId, CompetitionMgr.getCompetitionId().toString(), thumbnailUrl, title)
                .schedule()
                .subscribe({
                    if (it.code == 200) {
                        showCommitMsg()
                    } else {
                        ToastUtils.show("Submit failure")
                    }
                }, {
                    it.message?.run { ToastUtils.show(this) }
                    it.printStackTrace()
                })
    }

    // The first button only closes the dialog; the second opens MineCompetitionActivity so the
    // user can follow the submission.
    fun showCommitMsg() {
        supportFragmentManager?.let {
            val askDialog = getDialogInstance("知道了", "查看投稿进度", "您的作品已投稿至视频大赛", false)
            askDialog.callback({
            }, {
                startActivity(Intent(this, MineCompetitionActivity::class.java))
            })
            askDialog.show(it, "AskDialog")
        }
    }

    // Does nothing unless the application-wide flag is set. The first callback opens the app
    // market, and the second opens the feedback web page with the help-support title.
    fun showScoreDialog() {
        if (JalveTecApplication.instance.showScoreDialog) {
            val scoreDialog = getScoreDialog()
            scoreDialog.callback({ gotoMarkets(this, "") }, {
                gotoWebActivity(UrlHelper.getFeedbackUrl(), getS(R.string.help_support))
            })
            scoreDialog.show(supportFragmentManager, "Score")
        }
    }

    // A null view, or any id other than the two handled here, is ignored.
    override fun onClick(v: View?) {
        v?.id?.let {
            when (it) {
                R.id.iv_back -> {
                    goHome()
                }
                R.id.tv_video_share_save_to_gallery -> {
                    saveToGallery()
                }
            }
        }
    }

    private fun saveToGallery() {
        // The default title is a prefix plus the current time formatted with FORMAT_YYMMDDHHMM, so
        // two saves within the same minute get the same title.
        var title = "smartoon_${DateTools.formatTime(System.currentTimeMillis(), DateTools.FORMAT_YYMMDDHHMM)}"
        var id = mVideoId
        if (mGalleryVideoTitle.isNotEmpty() && mGalleryVideoId.isNotEmpty()) {
            title = mGalleryVideoTitle
            id = mGalleryVideoId
        }
        // On success, the resulting value is passed to scanMedia and then the success dialog is
        // shown. The failure callback is empty, so a failed save shows nothing.
        saveVideoToGallery(mVideoPath, title, id, {
            scanMedia(it)
            showSaveSuccess()
        }, {})
    }

    // The player is told to pause with the activity so playback does not continue in the
    // background.
    override fun onPause() {
        super.onPause()
        video_share_view.onPause()
    }

    // Hides any loading dialog and then goes home instead of returning to the previous screen.
    override fun onBackPressed() {
        hideLoadingDialog()
        goHome()
    }

    override fun onFullScreenChange(isFullScreen: Boolean) {
        Logger.d("fullScreen = $isFullScreen")
        // Reordering the siblings puts the full-screen player above shareWidget, and puts
        // shareWidget back on top when the player leaves full screen.
        if (isFullScreen) {
            (video_share_view.parent as ViewGroup).bringChildToFront(video_share_view)
        } else {
            (video_share_view.parent as ViewGroup).bringChildToFront(shareWidget)
        }
        // For horizontal templates, full screen just rotates the activity. Every other template
        // stays in portrait and resizes the player in place.
        if (optimized == ValueOf.TemplateOptimized.horizontal) {
            requestedOrientation = if (isFullScreen) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            if (isFullScreen) {
                (video_share_view.layoutParams as ConstraintLayout.LayoutParams).run {
                    leftMargin = 0
                    rightMargin = 0
                    bottomMargin = 0
                    // Clearing dimensionRatio lets the view fill both axes rather than keep an
                    // aspect.
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    dimensionRatio = null
                }
            } else {
                (video_share_view.layoutParams as ConstraintLayout.LayoutParams).run {
                    leftMargin = ViewUtils.dip2px(46f)
                    rightMargin = ViewUtils.dip2px(46f)
                    width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    height = 0
                    dimensionRatio = "W,16:9"
                }
            }
            // refreshVideoSize is called after the layout params change so the video surface
            // matches the player's new bounds.
            video_share_view.refreshVideoSize()
        }
    }

    // The player is released with the activity.
    override fun onDestroy() {
        super.onDestroy()
        video_share_view.onDestroy()
    }

    // Posts GO_HOME before finishing so that listeners on RxBus can react while this activity is
    // closing.
    private fun goHome() {
        RxBus.getDefault().send(ValueOf.CloseFlag.GO_HOME)
        finish()
    }

    // Only the third callback acts, sending the user home; the other two are empty.
    private fun showSaveSuccess() {
        val tipDialog = getDialogInstance("Back", getS(R.string.save_video_success), true)
        tipDialog.callback({
        }, {
        }, {
            goHome()
        })
        tipDialog.show(supportFragmentManager, TAG)
    }

    // For vertical templates, the player keeps its layout from the XML and only gains a top margin
    // on notched screens. Any other value of `optimized`, not only horizontal, switches to
    // setNormalLayoutParams.
    private fun updateOptimized() {
        if (optimized == ValueOf.TemplateOptimized.vertical) {
            if (JalveTecApplication.instance.hasNotch) {
                (video_share_view.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                        ValueOf.NotchScreen.MARGIN_TOP
            }
        } else {
            setNormalLayoutParams()
        }
    }

    // Reassigning layoutParams triggers a new layout pass. The 60dp bottom margin keeps the bottom
    // of the screen clear of the player, and the "W,9:16" ratio sizes the player within the space
    // left.
    private fun setNormalLayoutParams() {
        video_share_view.layoutParams = (video_share_view.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = ConstraintLayout.LayoutParams.MATCH_PARENT
            height = 0
            // The player is pinned to all four parent edges and sized by the ratio.
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            leftMargin = ViewUtils.dip2px(0f)
            rightMargin = ViewUtils.dip2px(0f)
            bottomMargin = ViewUtils.dip2px(60f)
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            dimensionRatio = "W,9:16"
        }
    }

    // The keys are checked in a fixed order, and the first missing one shows a toast and returns
    // false. A null bundle returns false with no toast. The URL and gallery keys are not checked
    // here.
    fun checkParams(bundle: Bundle?): Boolean {
        if (bundle == null) {
            return false
        }
        if (!bundle.containsKey(KEY_VIDEO_PATH)) {
            ToastUtils.show("Missing path parameter")
            return false
        }
        if (!bundle.containsKey(KEY_VIDEO_TITLE)) {
            ToastUtils.show("Missing title parameter")
            return false
        }
        if (!bundle.containsKey(KEY_THUMBNAIL_PATH)) {
            ToastUtils.show("Missing thumbnail path parameter")
            return false
        }
        if (!bundle.containsKey(KEY_VIDEO_ID)) {
            ToastUtils.show("Missing video id")
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
