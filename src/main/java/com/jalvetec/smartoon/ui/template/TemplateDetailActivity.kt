/*
 * Shows one template's preview video with its title, tags, favourite count and a use or VIP
 * button, loading the data through the presenter for the intent's id. The presenter holds
 * templateData and calls back into this screen through the view methods, and showContentView fills
 * the layout and starts the video. Login-gated actions (favourite, use, VIP) store which action
 * was pressed in mActionType before opening the login screen, and onActivityResult replays that
 * action when login succeeds. Two share paths exist: shareItem sends straight to a chosen
 * platform, while the share icon opens the in-app share board with fuller data.
 */
package com.jalvetec.smartoon.ui.template

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup

import androidx.core.os.bundleOf

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.template.TemplateDetailPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.pressSrc
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.select
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.parseUri
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsFullScreenVideoActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.ShareTemplateData
import com.jalvetec.smartoon.utils.ShareVideoData
import com.jalvetec.smartoon.utils.gotoInternalShareBoard
import com.jalvetec.smartoon.utils.shareTitle
import com.jalvetec.smartoon.utils.startCreativeActivity
import kotlinx.android.synthetic.main.activity_template_detail.*

class TemplateDetailActivity : AbsFullScreenVideoActivity<TemplateDetailPresenter>(), TemplateDetailPresenter.TemplateDetailView {
    // These three labels double as action tags: goLogin stores one in mActionType, and
    // onActivityResult matches it by string equality, so if two of them resolved to the same text
    // the first matching branch in that when would run.
    private val ACTION_LIKE = ViewUtils.getString(R.string.collection)
    private val ACTION_USE = ViewUtils.getString(R.string.use)
    private val ACTION_VIP = ViewUtils.getString(R.string.template_vip_free)
    private val id by lazy {intent.getStringExtra("id") }
    private val page by lazy { intent.getStringExtra("pageName")}
    private val isPass by lazy { intent.getIntExtra(KEY_IS_PASS, 0) }
    // Defaults to the use action and only changes in goLogin, so it always holds the action that
    // sent the user to log in most recently.
    private var mActionType = ACTION_USE
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun shareItem(it: SHARE_MEDIA) {
        super.shareItem(it)
        mPresenter.templateData?.let { data ->
            val shareData = ShareTemplateData()
            shareData.videoId = data.id
            shareData.title = shareTitle(data.title)
            shareData.cover = data.thumbnailUrl.getRealUrl()
            // A blank or missing pageName extra falls back to this screen's own page name.
            shareData.page = if (page.isNullOrBlank()) getPageName() else page
            shareHelper.doShare(shareData, it)
        }
    }

    override fun getPageName() = "模板预览"

    // Opens the creative screen as this view callback; the button and login paths call the
    // presenter's method of the same name instead.
    override fun loadTemplateDataJson() {
        startCreativeActivity(this)
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.hideNavigation = true
        activityConfig.statusBarTransparent = true
        activityConfig.portraitScreenOrientation = true
    }

    override fun showLoadingView() {
        showLoadingDialog(getS(R.string.loadding))
    }

    override fun hideLoadingView() {
        hideLoadingDialog()
    }

    // If templateData is still null, only the content layout is shown: both buttons keep their
    // current visibility and openVideo does nothing.
    override fun showContentView() {
        hideLoadingDialog()
        video_play_content_layout.setVisible(true)
        mPresenter.templateData?.let {data->
            if(data.payType ==0 ){//免费
                tv_use.setVisible(true)
                tv_vip.setVisible(false)
            } else{
                tv_use.setVisible(false)
                tv_vip.setVisible(true)
            }
        }

        openVideo()
    }

    // Fills the text views before handing the video URL and cover to the player.
    fun openVideo() {
        mPresenter.templateData?.let {
            showContentLayout(it)
            video_player.setVideoUrl(parseUri(it.videoUrl))
            video_player.setCover(it.thumbnailUrl)
        }
    }

    private fun showContentLayout(it: TemplateData) {
        recordBrowser(it.id, 1)
        tv_template_title.text = it.title
        tv_template_detail_des.text = getString(R.string.template_detail_des, it.getRandomTag(), it.getRandomCategory(), it.getTimeBorwser())
        iv_template_praise.isSelected = it.f != null
        tv_template_praise_number.text = it.getTimeFavorite()
    }

    override fun attachBaseContext(newBase: Context) {
        // Audio service is taken from the application context
        super.attachBaseContext(object : ContextWrapper(newBase) {
            override fun getSystemService(name: String): Any? {
                return if (Context.AUDIO_SERVICE == name)
                    applicationContext.getSystemService(name)
                else
                    super.getSystemService(name)
            }
        })
    }

    // Broadcasts a login-state change on the bus before updating the icon and count from the
    // returned data.
    override fun updateCollectionBtnState(isCollection: Boolean, templateData: TemplateData) {
        RxBus.getDefault().send(ValueOf.AccountFlag.CHANGE_LOGIN_STATE)
        iv_template_praise.isSelected = isCollection
        tv_template_praise_number.text = templateData.getTimeFavorite()
    }

    // The presenter must be assigned before loadTemplateData runs, since every later callback and
    // click handler reads mPresenter.
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        mPresenter = TemplateDetailPresenter(this)
        // A missing id only shows a toast; nothing is loaded, so the content view is never filled.
        if (FormatValidationTools.isEmpty(id)) {
            ToastUtils.show(R.string.load_template_failure)
        } else {
            mPresenter.loadTemplateData(id)
        }
        (tv_use.parent as ViewGroup).bringChildToFront(tv_use)
        (tv_vip.parent as ViewGroup).bringChildToFront(tv_vip)

        // The two buttons are moved to the end of their parents' child lists so they are drawn
        // above, and receive touches before, the siblings they overlap.
        tv_use.round(5f, 0, 2f, Color.WHITE)
        tv_use.click {
            useTemplate()
        }

        tv_vip.click {
           useVip()
        }

        iv_template_praise.select(R.drawable.ic_collect_normal, R.drawable.ic_collect_select)
        iv_template_praise.click {
            if (AccountUtils.hasLogined()) {
                mPresenter.collection()
            } else {
                goLogin(ACTION_LIKE)
            }
        }
        iv_template_detail_share.pressSrc(R.drawable.icon_share_white, R.drawable.icon_share_normal)
        // Unlike shareItem, this path also sends the template url, direction and userInfo, and
        // always uses this screen's page name.
        iv_template_detail_share.click {
            mPresenter.templateData?.let {
                val shareData = ShareTemplateData()
                shareData.page = getPageName()
                shareData.videoId = it.id
                shareData.title = shareTitle(it.title)
                shareData.cover = it.thumbnailUrl.getRealUrl()
                shareData.url = it.url
                shareData.direction = it.direction
                shareData.userInfo = it.userInfo
                gotoInternalShareBoard(this, shareData)
            }
        }
    }



    // The action label goes to the login screen as its pageName extra, and the request code lets
    // onActivityResult recognise the result.
    private fun goLogin(action: String) {
        mActionType = action
        ToastUtils.show(R.string.please_login)
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtras(bundleOf("pageName" to mActionType))
        startActivityForResult(intent, ValueOf.Mine.loginRequestCode)
    }

    // Only the login request code is handled here; on RESULT_OK the stored action is replayed, so
    // a user who tapped favourite while logged out gets the favourite toggled without tapping
    // again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ValueOf.Mine.loginRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                mActionType.also {
                    when (it) {
                        ACTION_LIKE -> {
                            mPresenter.collection()
                        }
                        ACTION_USE-> {
                            mPresenter.loadTemplateDataJson()
                        }
                        // The VIP path still goes through the VIP check after login; the template
                        // is only loaded from its ok callback.
                        ACTION_VIP-> {
                            doActionWithVip(feature = VIPMgr.FEATURE.FEATURE_TEMPLATE, requestCode = ValueOf.VipRequestCode.TEMPLATE_DETAIL, manager = supportFragmentManager, tag = "TemplateDetail", source = "模版播放页", upStyle = true, ok = {
                                mPresenter.loadTemplateDataJson()
                            })
                        }
                    }
                }



            } else {
                // Any result other than RESULT_OK, including a cancelled login, just shows this
                // toast and drops the stored action.
                ToastUtils.show(R.string.need_login)
            }
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_template_detail
    }

    // The video is paused before either loading the template or leaving for the login screen.
    private fun useTemplate(){
        this.video_player.onPause()
        if (AccountUtils.hasLogined()) {
            mPresenter.loadTemplateDataJson()
        } else {
            goLogin(ACTION_USE)
        }
    }
    // Same flow as useTemplate, but a logged-in user must first pass the VIP check, whose ok
    // callback loads the template.
    private fun useVip(){
        this.video_player.onPause()
        if (AccountUtils.hasLogined()) {
            doActionWithVip(feature = VIPMgr.FEATURE.FEATURE_TEMPLATE, requestCode = ValueOf.VipRequestCode.TEMPLATE_DETAIL, manager = supportFragmentManager, tag = "TemplateDetail", source = "模版播放页", upStyle = true, ok = {
                mPresenter.loadTemplateDataJson()
            })
        } else {
            goLogin(ACTION_VIP)
        }
    }
    companion object {

        /**
         * Intent extra read by isPass; when absent it counts as 0.
         */
        val KEY_IS_PASS = "key_is_pass"

    }

    override fun setPosterShareData(value: ShareVideoData) {
    }

    // With no template loaded, title, cover and id fall back to empty strings and userInfo and
    // direction stay null; the cover here is the raw thumbnailUrl, not passed through getRealUrl
    // as in the other share paths.
    override fun getPosterShareData(): ShareVideoData {
        val shareData = ShareTemplateData()
        shareData.page = getPageName()
        shareData.title = mPresenter.templateData?.title ?: ""
        shareData.cover = mPresenter.templateData?.thumbnailUrl ?: ""
        shareData.videoId = mPresenter.templateData?.id ?: ""
        shareData.userInfo = mPresenter.templateData?.userInfo
        shareData.direction = mPresenter.templateData?.direction
        return shareData
    }
    override fun showLoadTemplateFailed() {
        // isPass equal to 0 shows the generic load-failure text; any other value shows the
        // template_obtained text.
        toastS(if (isPass == 0) R.string.template_load_failed else R.string.template_obtained)
    }

}
