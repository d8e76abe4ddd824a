/*
 * Runs a lesson detail screen with a video player on top, an intro and directory pager below, and
 * a bottom bar for signing up, buying or opening a customer chat. init reads the lesson id and
 * wires the player callbacks, then asks the presenter for the details, which come back through
 * updateLessonsDetail; that first callback builds the pager and fragments, and later ones refresh
 * the directory, the bottom bar and the ownership icon. Lessons are chosen by presenter callbacks
 * and by RxBus events, and both store the current lesson in mLessonsItemData. mOpenShareDialog is
 * shared between the share callback and the lifecycle methods, and mLoginFrom carries a pending
 * sign-up or buy action across the login screen.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.college.ILessonsDetailView
import com.jalvetec.business.college.LessonsDetailPresenter
import com.jalvetec.business.data.LessonsDirectoryItemData
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.RoundDrawable
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.press
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.dp2px
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.mine.MQGlideImageLoader4
import com.jalvetec.smartoon.utils.ShareLessonsData
import com.jalvetec.smartoon.utils.gotoInternalShareBoard
import com.jalvetec.smartoon.utils.shareTitle
import com.meiqia.meiqiasdk.imageloader.MQImage
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import kotlinx.android.synthetic.main.activity_lessons_detail.*

class LessonsDetailActivity : BaseActivity<LessonsDetailPresenter>(), ILessonsDetailView {

    override fun getResId() = R.layout.activity_lessons_detail

    private lateinit var introFragment: LessonsIntroFragment
    private lateinit var directoryFragment: LessonsDirectoryFragment
    // Set only in updateLessonsDetail. Most methods below read it without an isInitialized check,
    // so they expect the details to have arrived before they run.
    private lateinit var mIntroductionData : LessonsIntroductionData
    // The lesson currently selected in the player. The play and next-lesson callbacks do nothing
    // while it is null.
    private var mLessonsItemData : LessonsDirectoryItemData? = null

    companion object {
        /**
         * Extra key for the lesson id. The request codes are matched in onActivityResult.
         */
        val DATA_KEY = "lessons_detail_key"
        val LOGIN_REQUEST_CODE = 100
        val LESSONS_BUY_REQUEST_CODE = 101
    }

    // True from the moment the share board opens until the next onResume. It makes pausing and
    // resuming move from onPause/onResume to onStop/onStart.
    private var mOpenShareDialog = false
    private var lessonId = ""

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setPortraitScreenOrientation(true)
        activityConfig.setUseStatusBar(true)
        activityConfig.setApplyRxBus(true)
        activityConfig.setSteep(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }


    override fun init(savedInstanceState: Bundle?) {
        // On notched devices the content is pushed below the notch and the player gets a 10dp top
        // margin (dp2px(21f - 11f)). Other devices keep the content at the top and use the notch
        // margin for the player instead.
        if(JalveTecApplication.instance.hasNotch) {
            lessons_detail.layoutParams.apply {
                this as FrameLayout.LayoutParams
                topMargin = ValueOf.NotchScreen.MARGIN_TOP
                lessons_detail.layoutParams = this
            }
            lessons_video.setTopViewMargin(dp2px(21f - 11f))
        }else{
            setStatusBarLightMode()
            lessons_video.setTopViewMargin(ValueOf.NotchScreen.MARGIN_TOP)
        }
        // extras!! throws if the activity is started without extras. A missing key gives an empty
        // id.
        lessonId = intent.extras!!.getString(DATA_KEY, "")
        mPresenter = LessonsDetailPresenter(this)

        // Tabs get custom views before any data arrives. initViewPager repeats this loop because
        // setupWithViewPager rebuilds the tabs from the adapter and drops these views.
        val mTitles = arrayListOf(getS(R.string.lessons_intro), getS(R.string.lessons_directory))

        tabLayout.addTab(tabLayout.newTab().setText(R.string.lessons_intro))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.lessons_directory))
        for(i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            tab ?: continue
            val view = LayoutInflater.from(this).inflate(R.layout.tab_item_lessons_details_layout, null, false)
            view.findViewById<TextView>(R.id.tab_item_text).text = mTitles[i]
            view.findViewById<View>(R.id.tab_item_indicator).setVisible(i == 0)
            view.findViewById<TextView>(R.id.tab_item_text).setTextColor(Color.parseColor(if(i == 0) "#323232" else "#888888"))
            tab.customView = view
        }

        // The three lambdas handle play, back and share. Play only runs once a lesson has been
        // selected.
        lessons_video.setClick({
            mLessonsItemData ?.let {
                mPresenter.playLesson(mIntroductionData, it)
            }
        },{
            doBackPressedAction()
        },{
            // Sharing is ignored until the lesson details have loaded. Setting the flag first lets
            // the lifecycle methods treat the coming pause as a share.
            if (!::mIntroductionData.isInitialized) return@setClick
            mOpenShareDialog = true
            val shareLessonsData = ShareLessonsData(mIntroductionData.id)
            shareLessonsData.title = shareTitle(mIntroductionData.name) ?: ""
            shareLessonsData.description = LhStringUtils.getString(mIntroductionData.description)
            shareLessonsData.cover = mIntroductionData.coverPicture.getRealUrl()
            shareLessonsData.videoId = mIntroductionData.id
            shareLessonsData.direction = ValueOf.TemplateOptimized.Orientation.Horizontal.value
            shareLessonsData.userInfo = UserInfo(mIntroductionData.lecturerHeadImage ?: "", mIntroductionData.lecturer)
            gotoInternalShareBoard(this@LessonsDetailActivity, shareLessonsData)
        })

        // The first callback asks the directory to play the lesson after the current one. The
        // second adjusts margins for orientation, and the third toggles the status bar on devices
        // without a notch.
        lessons_video.setListener({
            mLessonsItemData ?.let {
                if (::directoryFragment.isInitialized) {
                    directoryFragment.playNextLesson(it)
                }
            }
        },{isLand ->
            if(isLand) {
                // In landscape the notch margin is removed so the video can fill the screen.
                // Portrait restores the same margins that init applied.
                if(JalveTecApplication.instance.hasNotch) {
                    lessons_detail.layoutParams.apply {
                        this as FrameLayout.LayoutParams
                        topMargin = 0
                        lessons_detail.layoutParams = this
                    }
                }
                lessons_video.setTopViewMargin(dp2px(21f - 11f))
            }else{
                if(JalveTecApplication.instance.hasNotch) {
                    lessons_detail.layoutParams.apply {
                        this as FrameLayout.LayoutParams
                        topMargin = ValueOf.NotchScreen.MARGIN_TOP
                        lessons_detail.layoutParams = this
                    }
                    lessons_video.setTopViewMargin(dp2px(21f - 11f))
                }else {
                    lessons_video.setTopViewMargin(ValueOf.NotchScreen.MARGIN_TOP)
                }
            }
        },{isShowing ->
            if(!JalveTecApplication.instance.hasNotch) {
                if (isShowing) showStatusBar() else hideStatusBar()
            }
        })

        // Each button gets two flat drawables with no corners, which press applies as its
        // background states.
        tv_consult.press(RoundDrawable(0f, Color.parseColor("#ff4f4f"), 0f, 0).build(),
                RoundDrawable(0f, Color.parseColor("#ff9191"), 0f, 0).build())
        tv_buy.press(RoundDrawable(0f, Color.parseColor("#d20000"), 0f, 0).build(),
                RoundDrawable(0f, Color.parseColor("#ff9191"), 0f, 0).build())

        // The result arrives asynchronously through updateLessonsDetail.
        mPresenter.updateLessonsDetail(lessonId)
    }

    override fun onStart() {
        super.onStart()
        // If the share board fully covered the activity, onStop paused the video, so it is resumed
        // here.
        if (!lessons_video.isPlaying() && mOpenShareDialog) {
            lessons_video.onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // When the flag is set, onStart has already handled resuming. The flag is cleared here, so
        // the next ordinary pause and resume use this pair again.
        if(!lessons_video.isPlaying() && !mOpenShareDialog) {
            lessons_video.onResume()
        }
        if(mOpenShareDialog) {
            mOpenShareDialog = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Not paused while sharing, so a share board that only partly covers the screen leaves
        // playback running.
        if(lessons_video.isPlaying() && !mOpenShareDialog) {
            lessons_video.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses only when the share board hid the activity completely.
        if(lessons_video.isPlaying() && mOpenShareDialog) {
            lessons_video?.onPause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player when the screen is destroyed.
        lessons_video.onDestroy()
    }

    // The action to run after login: -1 means none, 0 means sign up and 1 means buy. It is set
    // just before LoginActivity is started.
    private var mLoginFrom : Int = -1
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results change nothing.
        if(resultCode != Activity.RESULT_OK) return
        when(requestCode) {
            LOGIN_REQUEST_CODE -> {
                //登录回调刷新数据
                mPresenter.updateLessonsDetail(lessonId, {
                    if(mLoginFrom != -1) {
                        doActionAfterLogin()
                        mLoginFrom  = -1
                    }
                },{
                    mLoginFrom = -1
                })
            }

            // A purchase changes lessonSynposisUserAssociation, so the bottom bar and icon are
            // refreshed here.
            LESSONS_BUY_REQUEST_CODE -> {
                //购买回调刷新数据
                mPresenter.updateLessonsDetail(lessonId)
            }
        }
    }

    override fun updateLessonsDetail(introductionData: LessonsIntroductionData?) {
        // A null result is ignored, so the screen keeps whatever it last showed.
        introductionData ?: return
        // Must be assigned before initViewPager, which reads its id.
        mIntroductionData = introductionData
        if(!::directoryFragment.isInitialized) {
            initViewPager()
        }
        directoryFragment.updateLessonsDetail(introductionData)
        updateBottomBar()
        showLessonsAssociationIcon(true)
    }

    // Called by the presenter once a lesson may play. The ownership icon is hidden while a video
    // is loaded.
    override fun playVideo(lessonsData: LessonsDirectoryItemData, uri: Uri?) {
        mLessonsItemData = lessonsData
        lessons_video.setCoverUrl(mIntroductionData.coverPicture)
        lessons_video.setVideoURI(uri)
        if (::directoryFragment.isInitialized) {
            directoryFragment.selectLessonsItem(lessonsData)
        }
        showLessonsAssociationIcon(false)
    }

    // Reports the outcome of presenter.signUp started from doSignUpAction.
    override fun signUp(result: Boolean) {
        if(result) {
            //弹出提示框
            LessonsTipsDialog().show(supportFragmentManager, "signup")
        }else{
            //报名失败
            ToastUtils.show(getS(R.string.signup_failed))
        }
    }

    // The tag "signup" is shared by the free-lesson tip and the sign-up success dialog.
    override fun showBuyDialog(isFree: Boolean) {
        if (isFree) LessonsTipsDialog().setTips(getString(R.string.lessons_tips_free_look)).show(supportFragmentManager, "signup")
        else LessonsTipsDialog().setTips(getString(R.string.lessons_tips_buy)).show(supportFragmentManager, "buy")
    }

    private fun initViewPager() {
        val mTitles = arrayListOf(getS(R.string.lessons_intro), getS(R.string.lessons_directory))
        val mFragments = arrayListOf(LessonsIntroFragment::class.java, LessonsDirectoryFragment::class.java)
        val bundles = ArrayList<Bundle>()
        // Both fragments receive the same lesson id under "lessons_id".
        bundles.add(Bundle().apply { putString("lessons_id", mIntroductionData.id) })
        bundles.add(Bundle().apply { putString("lessons_id", mIntroductionData.id) })

        viewPager.adapter = ViewPagerAdapter<String>(supportFragmentManager, mTitles, mFragments, bundles)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the custom tab views in step with swipes, since the custom views do not
            // restyle themselves.
            override fun onPageSelected(position: Int) {
                setTabSelect(position)
            }

            private fun setTabSelect(pos: Int) {
                for(i in 0 until tabLayout.tabCount) {
                    val isSelect = (i == pos)
                    tabLayout.getTabAt(i) ?.customView ?.apply {
                        findViewById<View>(R.id.tab_item_indicator).setVisible(isSelect)
                        findViewById<TextView>(R.id.tab_item_text).setTextColor(Color.parseColor(if(isSelect) "#323232" else "#888888"))
                    }
                }
            }
        })
        tabLayout.setupWithViewPager(viewPager)
        for(i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            tab ?: continue
            val view = LayoutInflater.from(this).inflate(R.layout.tab_item_lessons_details_layout, null, false)
            view.findViewById<TextView>(R.id.tab_item_text).text = mTitles[i]
            view.findViewById<View>(R.id.tab_item_indicator).setVisible(i == 0)
            view.findViewById<TextView>(R.id.tab_item_text).setTextColor(Color.parseColor(if(i == 0) "#323232" else "#888888"))
            tab.customView = view
        }

        // Gets the fragment references straight from the adapter, so directoryFragment can be used
        // in updateLessonsDetail right after this returns.
        introFragment = (viewPager.adapter as ViewPagerAdapter<*>).instantiateItem(viewPager, 0) as LessonsIntroFragment
        directoryFragment = (viewPager.adapter as ViewPagerAdapter<*>).instantiateItem(viewPager, 1) as LessonsDirectoryFragment
    }

    // A lessonSynposisUserAssociation above 0 means the user has already signed up for or bought
    // the lesson, so the bar is hidden. For example, a free lesson with 0 shows the bar with the
    // sign-up label wired to doSignUpAction.
    private fun updateBottomBar() {
        if(mIntroductionData.isFree()) {
            //免费
            if(mIntroductionData.lessonSynposisUserAssociation > 0) {
                //已报名
                bottom_bar.setVisible(false)
            }else {
                //未报名，展示报名
                bottom_bar.setVisible(true)
                tv_buy.setText(R.string.lessons_signup)
                tv_buy.click {
                    doSignUpAction()
                }
            }
        }else{
            //付费
            if(mIntroductionData.lessonSynposisUserAssociation > 0) {
                bottom_bar.setVisible(false)
            }else {
                //未购买，展示购买
                bottom_bar.setVisible(true)
                tv_buy.setText(R.string.lessons_buy)
                tv_buy.click {
                    doBuyAction()
                }
            }
        }
        // The chat button is rebound on every refresh. It installs the Glide image loader for the
        // chat SDK before starting its activity.
        tv_consult.click {
            MQImage.setImageLoader(MQGlideImageLoader4())
            val intent = MQIntentBuilder(this).build()
            startActivity(intent)
        }
    }

    // The intro fragment handles back first if it has its own history, and only then does the
    // activity close.
    private fun doBackPressedAction() {
        if(::introFragment.isInitialized) {
            if(introFragment.canGoBack()) {
                introFragment.goBack()
                return
            }
        }
        onBackPressed()
    }

    // A guest is sent to login with mLoginFrom = 0, so onActivityResult can retry the sign-up. A
    // logged-in user signs up directly, and the outcome comes back through signUp.
    private fun doSignUpAction() {
        if(!AccountUtils.hasLogined()) {
            mLoginFrom = 0
            ToastUtils.show(R.string.please_login)
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtras(bundleOf(Pair("pageName", "线上活动立即报名")))
            startActivityForResult(intent, LOGIN_REQUEST_CODE)
        }else{
            mPresenter.signUp(lessonId)
        }
    }

    // A guest is sent to login with mLoginFrom = 1. Otherwise the full details are passed to
    // LessonsBuyActivity, and its result triggers a refresh.
    private fun doBuyAction() {
        if (!AccountUtils.hasLogined()){
            mLoginFrom = 1
            ToastUtils.show(R.string.please_login)
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtras(bundleOf(Pair("pageName", "线上活动立即购买")))
            startActivityForResult(intent, LOGIN_REQUEST_CODE)
        } else{
            val intent = Intent(this, LessonsBuyActivity::class.java)
            intent.putExtras(bundleOf(Pair("data", mIntroductionData)))
            startActivityForResult(intent, LESSONS_BUY_REQUEST_CODE)
        }
    }

    // Runs after the refreshed details arrive. Both branches of the condition reduce to
    // association == 0, so a user who turns out to own the lesson already gets no second sign-up
    // or purchase.
    private fun doActionAfterLogin() {
        if((mIntroductionData.isFree() && mIntroductionData.lessonSynposisUserAssociation == 0) ||
                (!mIntroductionData.isFree() && mIntroductionData.lessonSynposisUserAssociation == 0)) {
            when(mLoginFrom) {
                0 -> {
                    doSignUpAction()
                }
                1 -> {
                    doBuyAction()
                }
            }
        }
    }

    // Runs on the main thread. The cover is set even when the event carries no lesson.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setDefaultLesson(event : DefaultLessonEvent) {
        lessons_video.setCoverUrl(mIntroductionData.coverPicture)

        event.data ?: return
        mLessonsItemData = event.data

        // The lesson is stored either way, but it is highlighted in the directory only if the
        // presenter reports it as playable and the directory exists.
        if(mPresenter.checkLessonCanPlay(mIntroductionData, mLessonsItemData!!) && ::directoryFragment.isInitialized) {
            directoryFragment.selectLessonsItem(mLessonsItemData!!)
        }
        showLessonsAssociationIcon(true)
    }

    // With play false the lesson becomes current without playing: the video URI is cleared and the
    // cover is shown. With play true it goes to the presenter.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun playLesson(event : PlayLessonEvent) {
        event.data ?: return
        if(!event.play) {
            mLessonsItemData = event.data
            lessons_video.setCoverUrl(mIntroductionData.coverPicture)
            lessons_video.setVideoURI(null)

            if(mPresenter.checkLessonCanPlay(mIntroductionData, mLessonsItemData!!) && ::directoryFragment.isInitialized) {
                directoryFragment.selectLessonsItem(mLessonsItemData!!)
            }
            showLessonsAssociationIcon(true)
        }else {
            //播放
            mPresenter.playLesson(mIntroductionData, event.data!!)
        }
    }

    // Passing false always hides the icon. Passing true shows the sign-up icon for free lessons or
    // the buy icon for paid ones, but only when the user already owns the lesson.
    private fun showLessonsAssociationIcon(show : Boolean) {
        if(!show) {
            iv_buy.setVisible(false)
        }else{
            if(mIntroductionData.lessonSynposisUserAssociation > 0) {
                //已报名
                if(mIntroductionData.isFree()) {
                    iv_buy.setImageResource(R.drawable.icon_signup)
                }else
                    iv_buy.setImageResource(R.drawable.icon_buy)
                iv_buy.setVisible(true)
            }else{
                iv_buy.setVisible(false)
            }
        }
    }
}
