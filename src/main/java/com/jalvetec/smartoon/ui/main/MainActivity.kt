/*
 * Runs the app's main screen: a template-page fragment and a mine fragment share one container and
 * are shown or hidden by a bottom bar of three TextViews, and the middle item opens a direction
 * picker, then a style picker, before starting the creative screen. init builds or recovers the
 * fragments, starts the presenter's version check, refreshes the session and selects the first
 * tab. onPostCreate then acts on intent extras: banner, splash click, ad dialog, tab index, guide
 * and H5 params. mLastTabId holds the selected tab, is saved into the instance state and is read
 * back on recreation. Several methods are RxBus subscribers so other screens can switch tabs,
 * refresh the session or react to logout, and mStyleId with mDirection carry a pending scene
 * creation across the login screen.
 */
package com.jalvetec.smartoon.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.business.data.UpdateInfoEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.main.MainPresenter
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.ad_splash.AdSplashMgr
import com.jalvetec.smartoon.ui.common.H5Data
import com.jalvetec.smartoon.ui.common.H5OpenActivity
import com.jalvetec.smartoon.ui.competition.CompetitionHomeActivity
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.mine.MineFragment
import com.jalvetec.smartoon.ui.mine.parseJsonTemplateModel
import com.jalvetec.smartoon.ui.mine.sIsClickShareWorks
import com.jalvetec.smartoon.ui.splash.SplashMgr
import com.jalvetec.smartoon.ui.template.NewTemplatePageFragment
import com.jalvetec.smartoon.ui.template.popupWinodws.ChooseTemplateDirectionWindows
import com.jalvetec.smartoon.ui.template.popupWinodws.ChooseTemplateStyleWindows
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.utils.gotoPage
import com.jalvetec.smartoon.utils.gotoPageWithJson
import com.jalvetec.smartoon.utils.startCreativeActivity
import com.jalvetec.smartoon.utils.UpdateAppUtils
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : BaseActivity<MainPresenter>(), MainPresenter.MainView {

	/**
	 * Intent extra keys read in onPostCreate; both default to -1 when absent, which skips their
	 * handling.
	 */
	companion object {
		val KEY_TAB_INDEX = "key_tab_index"
		val KEY_GUIDE_TYPE = "key_guide_type"
	}

	/**
	 * Set from the splash-click extra in onPostCreate, and only when no crash draft is waiting to
	 * be restored.
	 */
	private var isSplashClick = false
	/**
	 * Style chosen while logged out, kept so onActivityResult can create the scene once login
	 * succeeds.
	 */
	var mStyleId = 0
	private lateinit var mineFragment: MineFragment
	private lateinit var templatePageFragment: NewTemplatePageFragment
	/**
	 * View id of the selected tab; setItemFocus compares taps against it, and both
	 * onSaveInstanceState overloads store it under "indexId".
	 */
	var mLastTabId = R.id.navigation_template
	/**
	 * Direction from the first picker, passed together with the style to createNewModel.
	 */
	var mDirection = ""
	override fun initActivityConfig(activityConfig: ActivityConfig) {
		super.initActivityConfig(activityConfig)
		// The @Subscribe methods below listen on RxBus.
		activityConfig.applyRxBus = true
		activityConfig.useStatusBar = true
		activityConfig.statusBarTransparent = true
		activityConfig.steep = true
	}

	/**
	 * This overload only runs for activities with a persistable mode; the one-argument override
	 * further down also stores "indexId".
	 */
	override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
		outState?.putInt("indexId", mLastTabId)
		super.onSaveInstanceState(outState, outPersistentState)
	}

	/**
	 * Acts only when window is 1: stores the parsed new version code, lets UpdateAppUtils run the
	 * update, and installs the downloaded file through the given FileProvider authority.
	 */
	override fun update(data: UpdateInfoEntity) {
		if (data.window == 1) {
			UpdateAppUtils.sNewVersionCode = LhStringUtils.parseInt(data.versionCode)
			val updateUtils = UpdateAppUtils(data, this)
			updateUtils.update(supportFragmentManager) { file ->
				AppUtils.installApp(this@MainActivity, file, "com.jalvetec.smartoon.android7.fileprovider")
			}
		}
	}

	override fun init(savedInstanceState: Bundle?) {
		SPUtils.putBoolean("show_guide", false)
		var indexId = mLastTabId
		// On recreation the fragments are looked up by the same tags addFragment uses, so both
		// casts expect the fragments to have been added before the state was saved.
		if (savedInstanceState != null) {
			indexId = savedInstanceState.getInt("indexId")
			templatePageFragment = supportFragmentManager.findFragmentByTag("templatePageFragment") as NewTemplatePageFragment
			mineFragment = supportFragmentManager.findFragmentByTag("mine") as MineFragment
		} else {
			templatePageFragment = NewTemplatePageFragment()
			mineFragment = MineFragment()
		}
		// addFragment skips fragments that are already added, so recovered fragments are not added
		// a second time.
		addFragment(templatePageFragment, "templatePageFragment")
		addFragment(mineFragment, "mine")
		// The presenter has to be assigned before checkVersion, which calls back into update.
		mPresenter = MainPresenter(this)
		mPresenter.checkVersion()
		checkSession()
		initBottomNavigationView(indexId)
		// May show the crash-draft restore dialog; the return value is ignored here, and
		// onPostCreate asks again without UI.
		isNeedRestore(true)
		// The next three checks only show toasts flagging non-production, debug-option or
		// debug-competition states.
		if (!UrlHelper.isRelease()) {
			ToastUtils.show("当前连接的是非生产环境")
		}

		if (SPUtils.getBoolean("develop_status", false)) {
			ToastUtils.show("已开启过调试选项")
		}

		if (CompetitionMgr.DEBUG) {
			ToastUtils.show("大赛配置处于DEBUG模式下")
		}
		CompetitionMgr.requestCompetitionInfo()
		FFmpegKit.load(applicationContext)
		VIPMgr.instance.requestVIPFeature()
	}

	override fun getResId() = R.layout.activity_main

	/**
	 * All three items share one listener; afterwards the tab for selectId is shown without going
	 * through setItemFocus.
	 */
	private fun initBottomNavigationView(selectId: Int) {
		val itemClickListener = View.OnClickListener { view ->
			when (view.id) {
				// The create item opens the picker flow without changing mLastTabId or the
				// selected item.
				R.id.navigation_create -> {
					enterCreative()
				}
				R.id.navigation_mine -> {
					if (AccountUtils.hasLogined()) {
						setItemFocus(view, mineFragment)
					} else {
						val intent = Intent(this@MainActivity, LoginActivity::class.java)
						intent.putExtras(bundleOf(
								"pageName" to "我的",
								"pageId" to javaClass.simpleName))
						startActivity(intent)
						AccountUtils.hasLogined()
					}
				}
				R.id.navigation_template -> {
					// Tapping the already selected template tab does not switch but sends code 259
					// on RxBus.
					setItemFocus(view, templatePageFragment) {
						RxBus.getDefault().send(259)
					}
				}
			}
		}
		findViewById<TextView>(R.id.navigation_template)!!.setOnClickListener(itemClickListener)
		findViewById<TextView>(R.id.navigation_create)!!.setOnClickListener(itemClickListener)
		findViewById<TextView>(R.id.navigation_mine)!!.setOnClickListener(itemClickListener)
		when (selectId) {
			R.id.navigation_template -> {
				findViewById<TextView>(R.id.navigation_template)!!.isSelected = true
				switchFragment(templatePageFragment)
			}
			// A saved create id shows the picker again rather than a fragment.
			R.id.navigation_create -> enterCreative()
			R.id.navigation_mine -> {
				findViewById<TextView>(R.id.navigation_template)!!.isSelected = true
				switchFragment(mineFragment)
			}
		}
	}

	/**
	 * Example: with mLastTabId on template, tapping mine clears all three items, selects mine,
	 * shows mineFragment and sets mLastTabId to mine, and a second tap on mine only runs sendCode.
	 * The result is always true and no caller here reads it.
	 */
	private fun setItemFocus(view: View, focusFragment: Fragment, sendCode: (() -> Unit)? = null): Boolean {
		if (mLastTabId == view.id) {
			sendCode?.invoke()
		} else {
			setAllIconNormal()
			view.isSelected = true
			switchFragment(focusFragment)
			mLastTabId = view.id
		}
		return true
	}

	private fun setAllIconNormal() {
		findViewById<TextView>(R.id.navigation_template)!!.isSelected = false
		findViewById<TextView>(R.id.navigation_create)!!.isSelected = false
		findViewById<TextView>(R.id.navigation_mine)!!.isSelected = false
	}


	private fun addFragment(fragment: Fragment, tag: String) {
		// The commit is asynchronous, so isAdded may not change right away; init relies on this
		// check only for fragments recovered from the manager.
		if (!fragment.isAdded) {
			supportFragmentManager.beginTransaction()
					.add(R.id.fragment_container, fragment, tag)
					.commitAllowingStateLoss()
		}
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		// A banner extra jumps straight to its target page with an empty third argument.
		val bannerData = intent.getSerializableExtra(ValueOf.BannerType.GO_MAIN_EXTRA) as BannerTypeData?
		if (bannerData != null) {
			gotoPage(this, bannerData, "")
		}
		// Splash and ad handling are skipped while a crash draft exists, so they don't compete
		// with the restore dialog.
		if (!isNeedRestore(false)) {
			isSplashClick = intent.getBooleanExtra(ValueOf.ActivityDataKey.SPLASH_CLICK, false)
			if (isSplashClick) {
				goPage(SplashMgr.getConfigType())
			} else if (AdSplashMgr.isNeedShow() && !AdSplashMgr.isShowAded()) {
				// Marked shown before the dialog appears so it is not offered again, and the tag
				// lookup keeps a second copy from being added.
				AdSplashMgr.setShowAded(true)
				if (supportFragmentManager.findFragmentByTag("AdDialog") == null) {
					val dialog = getDialogInstance(AdSplashMgr.getBgBitmapPath())
					// Tapping the ad opens its configured page, then closes the dialog allowing
					// state loss.
					dialog.callback {
						goPage(AdSplashMgr.configType)
						dialog.dismissAllowingStateLoss()
					}
					dialog.show(supportFragmentManager, "AdDialog")
				}
			}
		}

		val tabIndex = intent.getIntExtra(KEY_TAB_INDEX, -1)
		if (tabIndex >= 0) {
			// Tabs are switched through performClick, so they follow the same path as a user tap,
			// including the login check for mine.
			when {
				tabIndex == ValueOf.Main.TAB_INDEX_HOME -> swtichToHomeTab()
				tabIndex == ValueOf.Main.TAB_INDEX_TEMPLATE -> switchToTemplate()
				tabIndex == ValueOf.Main.TAB_INDEX_SHARE_CENTER -> switchToShareTab()
				tabIndex == ValueOf.Main.TAB_INDEX_MINE -> switchToMineTab()
			}
		}
		val guideType = intent.getIntExtra(KEY_GUIDE_TYPE, -1)
		// Only this guide type is forwarded; it is re-sent on RxBus as the same code.
		if (guideType == ValueOf.CloseFlag.GO_TEMPLATE_SHOW_GUIDE) {
			RxBus.getDefault().send(ValueOf.CloseFlag.GO_TEMPLATE_SHOW_GUIDE)
		}
		val h5Params = intent.getSerializableExtra(H5OpenActivity.KEY_H5_PARAMS)
		h5Params?.let {
			// The serializable extra is assumed to be H5Data; any other type fails this cast.
			val h5Data = h5Params as H5Data
			Logger.t(TAG).d(" h5 type : ${h5Data.type}")
			when (h5Data.type) {
				H5OpenActivity.PAGE_TYPE_MINE -> switchToMineTab()
				H5OpenActivity.PAGE_TYPE_COMPETITION_WORKS -> {
					val competitionIntent = Intent(this, MineCompetitionActivity::class.java)
					competitionIntent.putExtras(bundleOf(MineCompetitionActivity.KEY_ID to h5Data.competitionId))
					startActivity(competitionIntent)
				}
				// The mine tab is selected first, so it is the screen below the competition home.
				H5OpenActivity.PAGE_TYPE_COMPETITION_HOME -> {
					switchToMineTab()
					startActivity(Intent(this, CompetitionHomeActivity::class.java))
				}
			}
		}
	}

	fun goPage(json: String) {
		gotoPageWithJson(this, json)
	}

	/**
	 * Every other fragment is hidden and the target shown in one transaction; commitNow applies it
	 * right away, before mLastTabId is updated by the caller.
	 */
	private fun switchFragment(targetFragment: Fragment) {
		val transaction = supportFragmentManager.beginTransaction()
		hideAllSelected(transaction, targetFragment)
		transaction.show(targetFragment)
		transaction.commitNowAllowingStateLoss()
	}

	private fun hideAllSelected(transaction: FragmentTransaction, targetFragment: Fragment) {
		// Built fresh each time, and remove matches by equality, so only the target stays visible.
		val fragments = arrayListOf(templatePageFragment, mineFragment)
		fragments.remove(targetFragment)
		for (f in fragments) {
			transaction.hide(f)
		}
	}

	/**
	 * Also runs from init. Only a logged-in user is refreshed: success saves the new account info,
	 * an ApiException that asks for relogin clears it, and other errors are dropped.
	 */
	@Subscribe(code = ValueOf.AccountFlag.REQUEST_FLASH_SESSION)
	fun checkSession() {
		if (AccountUtils.hasLogined()) {
			RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java)
					.flashSession().schedule().subscribe({
						AccountMgr.saveAccountInfo(it)
					}, {
						if (it is ApiException && it.isNeedRelogin) {
							AccountUtils.clearAccountInfo()
						}
					})
		}
	}

	/**
	 * After logout the template tab is clicked so mLastTabId and the selected item move off the
	 * mine tab.
	 */
	@Subscribe(code = ValueOf.Mine.QUIT_ACCOUNT, threadMode = ThreadMode.MAIN)
	fun handleQuitAccount() {
		findViewById<View>(R.id.navigation_template)!!.performClick()
	}

	/**
	 * With false it only reports whether a crash draft exists; with true it shows a non-cancelable
	 * dialog for a logged-in user and returns true only if it did.
	 */
	fun isNeedRestore(needShowDialog: Boolean): Boolean {
		val crashDraft = JalveTecApplication.getInstance().crashDraft
		if (!needShowDialog) {
			return crashDraft != null
		}
		if (AccountUtils.hasLogined() && crashDraft != null) {
			val restoreDialog = getDialogInstance(getS(R.string.draft_crash_restore_discard),
					getS(R.string.draft_crash_restore_restore),
					getS(R.string.draft_crash_restore_title),
					false)
			restoreDialog.isCancelable = false
			// The first callback only drops the draft status, and the second restores the draft.
			restoreDialog.callback({
				JalveTecApplication.getInstance().deleteCrashDraftStatus()
			}, {
				val filePath = crashDraft.templateJsonPath
				Logger.d("filePath = $filePath")
				// The template JSON is read, parsed and prepared on the io thread; the draft
				// status is cleared and the creative screen opened on the main thread only when
				// this succeeds.
				Observable.just(filePath).flatMap {
					val templateModel = parseJsonTemplateModel(FileTools.getStringFromFile(it))
					templateModel?.prepareTemplate()
					Observable.just(templateModel)
				}.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
					JalveTecApplication.getInstance().deleteCrashDraftStatus()
					// The template is rebuilt with the draft's own styleId and isFromTemplate
					// flag; a null parse result throws here and reaches the error branch below.
					SceneEntitySetMgr.setTemplateData(it!!, crashDraft.styleId, crashDraft.isFromTemplate)
					startCreativeActivity(this@MainActivity)
				}, {
					ToastUtils.show(R.string.draft_crash_restore_failure)
					it.printStackTrace()
				})
			}, {
			})
			restoreDialog.show(supportFragmentManager, TAG)
			return true
		}
		return false
	}

	override fun onBackPressed() {
		// The mine fragment gets the first chance to consume back, and only while it is visible.
		if (mineFragment.isVisible && mineFragment.interceptBack()) {
			return
		}
		super.onBackPressed()
	}

	fun enterCreative() {
		showEnterDialog()
	}

	fun showEnterDialog() {
		// Both pickers are anchored at the bottom of rootView; the style picker's back action
		// reopens this one, so the flow can loop.
		ChooseTemplateDirectionWindows(this, directionListener()).showAtLocation(
				findViewById<ConstraintLayout>(R.id.rootView), Gravity.BOTTOM, 0, 0)
	}

	inner class directionListener : ChooseTemplateDirectionWindows.IChooseDirectionListener {
		override fun onDirectionChoose(direction: String) {
			mDirection = direction
			ChooseTemplateStyleWindows(this@MainActivity, styleListener()).showAtLocation(
					findViewById<ConstraintLayout>(R.id.rootView), Gravity.BOTTOM, 0, 0)
		}
	}

	inner class styleListener : ChooseTemplateStyleWindows.IChooseTemplateListener {
		override fun onBackClick() {
			showEnterDialog()
		}

		/**
		 * Logged in: the blank scene is created and the creative screen started; otherwise the
		 * style is kept and login started for a result.
		 */
		override fun onStyleChoose(styleId: Int) {
			if (AccountUtils.hasLogined()) {
				SceneEntitySetMgr.createNewModel(styleId, false, mDirection)
				startActivity(Intent(this@MainActivity, CreativeActivity::class.java))
			} else {
				mStyleId = styleId
				ToastUtils.show("Please login first")
				val loginIntent = Intent(this@MainActivity, LoginActivity::class.java)
				loginIntent.putExtras(bundleOf("pageName" to "点击新建空白场景选取风格"))
				startActivityForResult(loginIntent, ValueOf.Mine.loginRequestCode)
			}
		}

	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The result code is not checked; the login state alone decides whether the pending scene
		// is created with mStyleId and mDirection.
		if (requestCode == ValueOf.Mine.loginRequestCode) {
			if (AccountUtils.hasLogined()) {
				SceneEntitySetMgr.createNewModel(mStyleId, false, mDirection)
				startActivity(Intent(this@MainActivity, CreativeActivity::class.java))
			} else {
				ToastUtils.show("You must login before you can access")
			}
		}
		// With the install permission granted the install is retried; otherwise a dialog whose
		// center button retries it is added and committed at once.
		if (requestCode == AppUtils.INSTALL_PERMISS_CODE && resultCode == RESULT_OK) {
			if (AppUtils.hasInstallPermission(this)) {
				AppUtils.retryInstall(this, "com.jalvetec.smartoon.android7.fileprovider")
			} else {
				val dialog = getDialogInstance("\u597d\u7684", "\u8bf7\u5141\u8bb8\u672a\u77e5\u6765\u6e90\uff0c\u4ee5\u4fbf\u66f4\u65b0")
				dialog.centerClick = { AppUtils.retryInstall(this@MainActivity, "com.jalvetec.smartoon.android7.fileprovider") }
				val transaction = supportFragmentManager.beginTransaction()
				transaction.add(dialog, "permission")
				transaction.commitNowAllowingStateLoss()
			}
		}
	}

	/**
	 * Stores both fragment references and the tab id; init reads "indexId" back and finds the
	 * fragments by tag.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		supportFragmentManager.putFragment(outState, "templatePageFragment", templatePageFragment)
		supportFragmentManager.putFragment(outState, "mine", mineFragment)
		outState.putInt("indexId", mLastTabId)
		super.onSaveInstanceState(outState)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Resets the share-click flag and unloads FFmpegKit, which init loaded.
		sIsClickShareWorks = false
		FFmpegKit.unload()
	}

	/**
	 * Each of these four RxBus handlers clicks a tab; GO_HOME, GO_SHARE_CENTER and GO_TEMPLATE all
	 * land on the template tab.
	 */
	@Subscribe(code = ValueOf.CloseFlag.GO_HOME)
	fun swtichToHomeTab() {
		findViewById<View>(R.id.navigation_template)!!.performClick()
	}

	@Subscribe(code = ValueOf.CloseFlag.GO_MINE)
	fun switchToMineTab() {
		findViewById<View>(R.id.navigation_mine)!!.performClick()
	}

	@Subscribe(code = ValueOf.CloseFlag.GO_SHARE_CENTER)
	fun switchToShareTab() {
		findViewById<View>(R.id.navigation_template)!!.performClick()
	}

	@Subscribe(code = ValueOf.CloseFlag.GO_TEMPLATE)
	fun switchToTemplate() {
		findViewById<View>(R.id.navigation_template)!!.performClick()
	}


	fun event(type: String) {

	}
}
