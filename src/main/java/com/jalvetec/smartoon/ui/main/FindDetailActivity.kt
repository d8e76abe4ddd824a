/*
 * Shows one discovery video from the TemplateData carried in the launching intent, with like,
 * comment and share controls over the full-screen player. init wires the buttons and builds a
 * CommentView, then onPostCreate fills the video and text through initVideoInfo, which subclasses
 * may override. A like tap updates the icon at once and calls requestGreat. On success that flips
 * the stored liked state, posts an event with the list index from the intent and redraws the
 * count. The comment panel pauses the player while shown, and it is closed before back presses or
 * resume handling go further.
 */
package com.jalvetec.smartoon.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.UpdateCommentData
import com.jalvetec.business.data.isGreat
import com.jalvetec.business.data.rxevent.FindGreatStateEvent
import com.jalvetec.business.data.toggleGreat
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.pressSrc
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.comment.CommentView
import com.jalvetec.smartoon.ui.common.AbsFullScreenVideoActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.utils.LottieLoadHelper
import com.jalvetec.smartoon.utils.LottieName
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.ShareFindData
import com.jalvetec.smartoon.utils.ShareVideoData
import com.jalvetec.smartoon.utils.gotoInternalShareBoard
import com.jalvetec.smartoon.utils.shareTitle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_find_detail.*

open class FindDetailActivity: AbsFullScreenVideoActivity<BasePresenter>() {

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        // Turns on RxBus registration for this screen, which the @Subscribe handler
        // onCommentChange relies on to receive comment count updates.
        activityConfig.applyRxBus = true
    }

    // Request code for the login screen, which is started when a signed-out user taps like.
    private val LOGIN = 10010
    private lateinit var mCommentView: CommentView
    // Holds the pending like request; requestGreat disposes the previous one before starting
    // another, so only the latest result updates the view.
    var disposable: Disposable? = null
    override fun getResId() = R.layout.activity_find_detail

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)

        iv_find_detail_praise.click {
            // Signed-out users are sent to the login screen instead of sending a request.
            if(AccountUtils.hasLogined()){
                val mTemplateData = getTemplateData()
                //避免重复点击
                if(iv_lottie.isAnimating){
                    return@click
                }
                // The icon changes before the server answers, and only a like (not an unlike)
                // plays the animation. requestGreat then redraws from the stored state, so a
                // failed request puts the icon back.
                if(!mTemplateData.isGreat()){
                    iv_find_detail_praise.setImageResource(R.drawable.icon_like_pressed)
                    LottieLoadHelper.loadLottie(iv_lottie, LottieName.LIKE)
                }else{
                    iv_find_detail_praise.setImageResource(R.drawable.icon_like_white)
                }
                requestGreat(mTemplateData)
            }else{
                val loginIntent = Intent(this, LoginActivity::class.java)
                loginIntent.putExtras(bundleOf("pageName" to "发现", "pageId" to this::class.java.simpleName))
                startActivityForResult(loginIntent, LOGIN)
            }
        }
        // Built from the intent data here; initContentData replaces it when the video being shown
        // has a different id.
        mCommentView = newCommentView(getTemplateData())
        iv_find_detail_comment.pressSrc(R.drawable.icon_comment_white, R.drawable.icon_comment_normal)
        iv_find_detail_comment.click {
            mCommentView.show(this)
        }
        iv_find_detail_share.pressSrc(R.drawable.icon_share_white, R.drawable.icon_share_normal)
        iv_find_detail_share.click {
            // This share passes the cover through getRealUrl and the title through shareTitle,
            // while shareItem and getPosterShareData pass both as stored.
            val data = ShareFindData().apply {
                page = getPageName()
                videoId = getTemplateData().id
                title = shareTitle(getTemplateData().title)
                cover = getTemplateData().thumbnailUrl.getRealUrl()
                url = getTemplateData().url
                direction = getTemplateData().direction
                userInfo = getTemplateData().userInfo
            }
            gotoInternalShareBoard(this, data)
        }
    }

    // Pauses playback while the panel is shown and starts it again when the panel is hidden.
    private fun newCommentView(data: TemplateData) = CommentView(data.id, data.userId.toLong(), this).apply {
        setOnStateChangeListener { isShow ->
            if(isShow){
                videoPlayer?.onPause()
            }else{
                videoPlayer?.start()
            }
        }
    }

    private fun requestGreat(mTemplateData: TemplateData) {
        // The same endpoint is called for liking and unliking; only the response decides whether
        // the local state flips.
        val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.HomeApi::class.java).findGreat(mTemplateData.id)
        if (disposable != null) {
            disposable!!.dispose()
            disposable = null
        }
        disposable = api.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only a successful response calls toggleGreat. The event carries the position
                    // from the intent extra "index", which is 0 when absent.
                    if (it.isOk()) {
                        mTemplateData.toggleGreat()
                        val index = intent.extras.getInt("index", 0)
                        RxBus.getDefault().post(FindGreatStateEvent(index))
                    } else {
                        ToastUtils.show(getString(R.string.like_failed))
                    }
                    // Runs in both branches so the icon set on tap is replaced by the stored
                    // state; for example, a rejected like shows icon_like_normal again.
                    updateGreatInfo(mTemplateData,iv_find_detail_praise,tv_find_detail_praise_number)
                },
                        {
                            ToastUtils.show(it.message ?: getString(R.string.like_failed))
                            updateGreatInfo(mTemplateData,iv_find_detail_praise,tv_find_detail_praise_number)
                        })
    }

    // Draws only from the TemplateData, so it shows whatever toggleGreat left, both the icon and
    // timesOfGreat.
    private fun updateGreatInfo(mTemplateData: TemplateData, imageView: ImageView, textView: TextView) {
        imageView.setImageResource(if (mTemplateData.isGreat()) R.drawable.icon_like_pressed else R.drawable.icon_like_normal)
        textView.text = mTemplateData.timesOfGreat.toString()
    }

    override fun onBackPressed() {
        // The isInitialized check covers a back press before init has built the panel. An open
        // panel is closed first, so leaving takes a second press.
        if(::mCommentView.isInitialized && mCommentView.isShowing()){
            mCommentView.hide()
        }else{
            super.onBackPressed()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Content is filled after the base class has finished its own setup, through the
        // overridable initVideoInfo.
        initVideoInfo(getTemplateData())
    }

    override fun handleResume() {
        // While the comment panel is open, the base resume handling is skipped, which leaves
        // playback as the panel's listener set it.
        if (mCommentView.isShowing()) {
            return
        }
        super.handleResume()
    }

    override fun setPosterShareData(value: ShareVideoData) {
    }

    // The default fills the content straight away; subclasses can override this to supply other
    // data.
    protected open fun initVideoInfo(data: TemplateData) = initContentData(data)
    protected fun initContentData(data: TemplateData) {
        // A video loaded by id (FindDetail2Activity) arrives after init: its comments are the loaded id's.
        if (mCommentView.videoId != data.id) mCommentView = newCommentView(data)
        videoPlayer?.setVideoUrl(parseUri(data.url))
        videoPlayer?.setCover(data.thumbnailUrl)
        loadImage(data.userInfo?.headImgUrl, img_find_detail_icon, error = R.drawable.def_user_icon)
        tv_find_detail_nickname.text = data.userInfo?.nickname ?: ""
        tv_find_detail_title.text = data.title
        tv_find_detail_praise_number.text = data.timesOfGreat.toString()
        tv_find_detail_comment_number.text = data.timesOfComment.toString()
        // A non-null great field marks the video as already liked.
        iv_find_detail_praise.setImageResource(if (data.great != null) R.drawable.icon_like_pressed else R.drawable.icon_like_white)
    }

    override fun shareItem(it: SHARE_MEDIA) {
        super.shareItem(it)
        // Sharing to a chosen platform sends the title and cover as stored and turns off the group
        // and download options.
        val data = ShareFindData().apply {
            page = getPageName()
            title = getTemplateData().title
            cover = getTemplateData().thumbnailUrl
            videoId = getTemplateData().id
            isGroup = false
            showDownload = false
        }
        shareHelper.doShare(data, it)
    }

    override fun getPosterShareData(): ShareVideoData {
        return ShareFindData().apply {
            page = getPageName()
            title = getTemplateData().title
            cover = getTemplateData().thumbnailUrl
            videoId = getTemplateData().id
            userInfo = getTemplateData().userInfo
            direction = getTemplateData().direction
        }
    }

    // The launching intent must carry a TemplateData under DATA_KEY, because the cast does not
    // accept null.
    protected open fun getTemplateData() = intent.getSerializableExtra(DATA_KEY) as TemplateData

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentChange(data: UpdateCommentData){
        // Shows the counter from the posted event on the main thread.
        tv_find_detail_comment_number.text = data.counter.toString()
    }

    override fun getPageName() = "发现"
    companion object {
        /**
         * Intent extra key under which callers put the TemplateData.
         */
        val DATA_KEY = "find_data_key"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
