/*
 * Hosts a scene list fragment and a creative editor fragment in one container and switches between
 * them by showing and hiding. currentFragment records which one is visible and is saved across
 * recreation. Draft auto-save runs in two stages on background executors. A check task polls every
 * two seconds, and on the first detected template change it saves once and hands off to a
 * fixed-rate save task. Leaving by back, by the GO_HOME event or by destruction shuts both
 * executors down.
 */
package com.jalvetec.smartoon.ui.creative

import android.os.Bundle
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.fragment.ScenesFragment
import com.jalvetec.smartoon.ui.creative.revoke.RevokeCache
import com.orhanobut.logger.Logger
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class CreativeActivity : BaseActivity<BasePresenter>(), ScenesFragment.IScenesFragmentListener
{
	// Interpreted as milliseconds by the scheduleAtFixedRate call.
	private val AUTO_SAVE_TIME_INTERVAL = FkConstants.MINUTE_1
	// Each executor stays null until its start method runs, and a new one is created on each
	// start.
	private var autoSaveScheduled: ScheduledExecutorService? = null
	private var checkAutoSaveScheduled: ScheduledExecutorService? = null
	
	private lateinit var scenesFragment: ScenesFragment
	private lateinit var creativeFragment: CreativeFragment
	// Holds the same strings used as fragment tags, so it must match the tags in add() and
	// findFragmentByTag().
	var currentFragment = "scenesFragment"
	
	
	override fun getResId(): Int
	{
		return R.layout.activity_creative
	}
	
	override fun init(savedInstanceState: Bundle?)
	{
		if (savedInstanceState != null) {
			currentFragment = savedInstanceState.getString("currentFragment",
					"scenesFragment")
			// After recreation the fragment manager has already restored its fragments, so they
			// are looked up by tag and reused rather than added to the container a second time.
			scenesFragment = supportFragmentManager.findFragmentByTag("scenesFragment") as? ScenesFragment
					?: ScenesFragment()
		} else {
			scenesFragment = ScenesFragment()
		}
		if (savedInstanceState != null) {
			creativeFragment = supportFragmentManager.findFragmentByTag("creativeFragment") as? CreativeFragment
					?: CreativeFragment()
		} else {
			creativeFragment = CreativeFragment()
		}
		// Only the two known tags show a fragment; any other value shows nothing.
		when (currentFragment) {
			"creativeFragment" -> goCreative()
			"scenesFragment" -> goSceneFragment()
		}
		// The poll starts on every init, including after recreation.
		startCheckAutoSaveScheduled()
		RxBus.getDefault().send(ValueOf.AccountFlag.REQUEST_FLASH_SESSION)
	}
	
	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)
		outState.putString("currentFragment", currentFragment)
	}
	
	private fun goSceneFragment()
	{
		currentFragment = "scenesFragment"
		supportFragmentManager.beginTransaction().apply {
			// Checking isAdded avoids adding the same fragment twice. commitAllowingStateLoss lets
			// the switch run even after state has been saved, though such a switch may not survive
			// restoration.
			if (!scenesFragment.isAdded) {
				add(R.id.fl_creative_container, scenesFragment, "scenesFragment")
			}
			if (creativeFragment.isAdded) {
				hide(creativeFragment)
			}
			show(scenesFragment)
		}.commitAllowingStateLoss()
	}
	
	override fun goCreative()
	{
		currentFragment = "creativeFragment"
		supportFragmentManager.beginTransaction().apply {
			if (!creativeFragment.isAdded) {
				add(R.id.fl_creative_container, creativeFragment, "creativeFragment")
			}
			if (scenesFragment.isAdded) {
				hide(scenesFragment)
			}
			// Set on every switch to the editor, even when the editor is already added.
			creativeFragment.isNendRefreshData = true
			show(creativeFragment)
		}.commitAllowingStateLoss()
	}
	
	override fun onBackPressed()
	{
		// The editor is asked first. interceptBack() can consume the press, and otherwise goBack()
		// decides whether to return to the scene list. If goBack() returns false, nothing more
		// happens.
		if (creativeFragment.isVisible) {
			if (creativeFragment.interceptBack()){
				return
			}
			val back = creativeFragment.goBack()
			if (back) {
				goSceneFragment()
			}
		} else {
			if (scenesFragment.isVisible) {
				if (scenesFragment.interceptBack()){
					return
				}
			}
			// Both executors stop before the activity closes so that no save fires during exit.
			stopAutoSaveScheduled()
			stopCheckAutoSaveScheduled()
			super.onBackPressed()
		}
	}
	
	
	private fun startAutoSaveScheduled()
	{
		// The scheduled task runs on this pool's thread, not the main thread.
		autoSaveScheduled = Executors.newScheduledThreadPool(1)
		autoSaveScheduled?.scheduleAtFixedRate(object : TimerTask()
		{
			// With an initial delay of 0, the first run starts as soon as the task is scheduled.
			override fun run()
			{
				autoSaveDraft()
			}
		}, 0, AUTO_SAVE_TIME_INTERVAL, TimeUnit.MILLISECONDS)
	}
	
	// Polls for template changes; on the first change switches to periodic auto-save
	private fun startCheckAutoSaveScheduled()
	{
		checkAutoSaveScheduled = Executors.newScheduledThreadPool(1)
		checkAutoSaveScheduled?.scheduleAtFixedRate(object : TimerTask()
		{
			override fun run()
			{
				if (SceneEntitySetMgr.isTemplateJsonChanged(false)) {
					// Stopping the poll first makes the hand-off happen only once.
					stopCheckAutoSaveScheduled()
					autoSaveDraft()
					startAutoSaveScheduled()
				}
			}
		}, 0, FkConstants.SECOND_2, TimeUnit.MILLISECONDS)
	}
	
	
	private fun stopAutoSaveScheduled()
	{
		// Does nothing when the executor was never started or is already shut down, so it can run
		// repeatedly, as it does from onBackPressed and then onDestroy.
		autoSaveScheduled?.run {
			if (!isShutdown) {
				shutdownNow()
			}
		}
	}
	
	private fun stopCheckAutoSaveScheduled()
	{
		checkAutoSaveScheduled?.run {
			if (!isShutdown) {
				shutdownNow()
			}
		}
	}
	
	// Called from executor threads.
	fun autoSaveDraft()
	{
		Logger.t(TAG).d("调用自动保存")
		JalveTecApplication.getInstance().saveDraftToDB(true)
	}
	
	
	override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig)
	{
		super.initActivityConfig(activityConfig)
		activityConfig.run { 
			hideNavigation = true
			statusBarTransparent = true
			portraitScreenOrientation = true
			applyRxBus = true
			useStatusBar = false
			keepScreenOn = true
		}
	}
	
	
	override fun onDestroy()
	{
		super.onDestroy()
		stopAutoSaveScheduled()
		stopCheckAutoSaveScheduled()
		// Clears the revoke cache and the template-changed state so that the next editing session
		// starts from scratch.
		RevokeCache.clear()
		SceneEntitySetMgr.resetTemplateJsonChanged()
		// Removes both fragments if they were added.
		supportFragmentManager.beginTransaction().apply { 
			if (scenesFragment.isAdded){
				remove(scenesFragment)
			}
			if (creativeFragment.isAdded){
				remove(creativeFragment)
			}
		}.commitAllowingStateLoss()
	}
	
	// Handles the GO_HOME code on the RxBus by stopping both schedulers before finishing.
	@Subscribe(code = ValueOf.CloseFlag.GO_HOME)
	fun goHome(){
		stopAutoSaveScheduled()
		stopCheckAutoSaveScheduled()
		finish()
	}
}
