/*
 * Runs the app's launch screen. After the user has accepted the license agreement once, it
 * requests storage permission and waits one second, and only when both are done does it choose
 * between a timed splash image and moving straight on. The delayed runnable, the permission
 * observer and the countdown share checkPermissionRes, isPlayend and isStartMainActivity, so
 * whichever of them finishes last drives the next step. Every exit ends in goMainActivity or the
 * image-click branch, which start the next screen and finish this activity.
 */
package com.jalvetec.smartoon.ui.splash

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.FontMgr
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.ad_splash.AdSplashMgr
import com.jalvetec.smartoon.ui.common.AbsFullScreenVideoActivity
import com.jalvetec.smartoon.ui.common.H5OpenActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.guide.GuideActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.utils.goPermissionSetting
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_splash.*
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    /**
     * Preference key; once it is true, the agreement dialog is skipped and the flow starts at
     * once.
     */
    private val SP_EULA_STATUS = "jalvetec_eula_status"

    /**
     * Set from the permission request's onNext and read by both the one-second runnable and
     * onComplete before handleSplashConfig may run.
     */
    var checkPermissionRes = false

    val mTooFastChecker = TooFastChecker()

    override fun onClick(v: View?) {
        when (v?.id) {
            // Disposing the composite cancels the countdown, so its completion cannot call
            // goMainActivity again after this call.
            R.id.skip_layout -> {
                mCompositeDisposable?.dispose()
                if (!mTooFastChecker.isTooFast()) {
                    goMainActivity()
                }
            }
            // Tapping the splash image goes straight to MainActivity with SPLASH_CLICK set. It
            // skips the guide check and does not forward KEY_H5_PARAMS.
            R.id.img_splash_bg -> {
                mCompositeDisposable?.dispose()
                if (!mTooFastChecker.isTooFast()) {
                    val mainIntent = Intent(this, MainActivity::class.java)
                    mainIntent.putExtras(bundleOf(ValueOf.ActivityDataKey.SPLASH_CLICK to true))
                    startActivity(mainIntent)
                    finish()
                }
            }
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_splash
    }

    override fun init(savedInstanceState: Bundle?) {
        JalveTecApplication.instance.hasNotch = hasNotchInScreen()
        skip_layout.setOnClickListener(this)
        img_splash_bg.setOnClickListener(this)
        checkEULA()
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        activityConfig.hideNavigation = true
        activityConfig.statusBarTransparent = true
    }


    fun checkEULA() {
        if (!SPUtils.getBoolean(SP_EULA_STATUS, false)) {
            val eulaDialog = getEULADialog()
            // Accepting stores the flag before the flow starts, so later launches skip the dialog.
            // Cancelling closes the activity.
            eulaDialog.okClick = {
                SPUtils.putBoolean(SP_EULA_STATUS, true)
                handlerSplash()
            }
            eulaDialog.cancelClick = {
                finish()
            }
            eulaDialog.show(supportFragmentManager, "")
        } else {
            handlerSplash()
        }
    }

    private fun handlerSplash() {
        checkPermission()
        // The one-second wait and the permission request run in parallel, and whichever finishes
        // second calls handleSplashConfig. For example, if permission is granted at 0.4 s, this
        // runnable at 1 s proceeds. If it is granted at 3 s, onComplete sees isPlayend true and
        // proceeds.
        img_splash_bg.postDelayed({
            isPlayend = true
            if (checkPermissionRes) {
                handleSplashConfig()
            }
        }, 1000)
    }

    /**
     * Starts the splash and ad config requests right after creation, so they can run during the
     * agreement and permission steps.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        SplashMgr.requestSplashConfig()
        AdSplashMgr.requestConfig()
        AbsFullScreenVideoActivity.mobileNetYes = false
        FontMgr.instance.tryCacheAllFont()
    }

    private fun canSkip(): Boolean {
        return false
    }

    /**
     * Set by the one-second runnable in handlerSplash and read in the permission observer's
     * onComplete.
     */
    var isPlayend = false

    /**
     * Set on entering goMainActivity so that the countdown's completion does not navigate a second
     * time.
     */
    private var isStartMainActivity = false

    private var skipDelay = false

    private fun handleSplashConfig() {

        // The timed image is shown only when SplashMgr asks for it and the guide is not due.
        // Otherwise navigation happens immediately.
        if (SplashMgr.isNeedShow() && !isShowGuide() && !canSkip()) {
            ViewUtils.setViewVisible(skip_layout, true)
            ViewUtils.setViewVisible(img_splash_bg, true)
            img_splash_logo.setVisible(false)
            img_splash_text.setVisible(false)
            img_splash_bg.setImageBitmap(SplashMgr.getCurSplashBitmap())
            val duration = SplashMgr.getDuration()
            //闪烁效果
            tv_skip.postDelayed(object : Runnable {
                override fun run() {
                    tv_skip.setRepeatCount(duration)
                    tv_skip.playAnimation()
                    tv_skip.removeCallbacks(this)
                }
            }, 100)


            // Emits duration values starting at -duration, one per second with no initial delay.
            // With duration 3 the label shows 3, 2, 1 and then the stream completes. Both an error
            // and completion dispose the composite.
            val disposable = Observable
                    .intervalRange((-duration).toLong(), duration.toLong(), 0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        tv_count_down_num.text = Math.abs(it).toString()
                    }, {
                        mCompositeDisposable?.dispose()
                    }, {
                        mCompositeDisposable?.dispose()
                        if(!isStartMainActivity){
                            goMainActivity()
                        }
                    })
            mCompositeDisposable?.add(disposable)
        } else {
            goMainActivity()
        }

    }

    val GO_SETTING = 291

    /**
     * Forwards the KEY_H5_PARAMS extra this activity received, which may be null, to the guide
     * when it is due and to MainActivity otherwise, then finishes.
     */
    fun goMainActivity() {
        isStartMainActivity = true
        val data = intent.getSerializableExtra(H5OpenActivity.KEY_H5_PARAMS)
        if (isShowGuide()) {
            val guideIntent = Intent(this, GuideActivity::class.java)
            guideIntent.putExtras(bundleOf(H5OpenActivity.KEY_H5_PARAMS to data))
            startActivity(guideIntent)
        } else {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.putExtras(bundleOf(H5OpenActivity.KEY_H5_PARAMS to data))
            startActivity(mainIntent)
        }
        finish()
    }

    private var mShowGuide: Boolean? = null

    /**
     * Side effect: stores the current version code on the first call; the result is kept for
     * later calls in this activity, so a version bump counts as "show guide" for this launch
     * after an upgrade. The guide is shown when the flag is still true or the version code went up.
     */
    private fun isShowGuide(): Boolean {
        // Without this cache, a second call in the same launch would compare the version code it
        // just stored with itself and return only the show_guide flag. After an upgrade from 4 to
        // 5, the first call returns true, and goMainActivity must see true as well.
        mShowGuide?.let { return it }
        val showGuide = SPUtils.getBoolean("show_guide", true)
        val preVersionCode = SPUtils.getInt("splash_version_code", 0)
        SPUtils.putInt("splash_version_code", AppUtils.getAppVersionCode())
        val result = AppUtils.getAppVersionCode() > preVersionCode || showGuide
        mShowGuide = result
        return result
    }

    fun checkPermission() {
        if (mRxPermission == null) {
            mRxPermission = RxPermissions(this@SplashActivity)
        }
        // Creates the RxPermissions helper lazily and reuses it when the request is repeated after
        // returning from settings.
        mRxPermission!!.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: Boolean) {
                    Logger.t(TAG).d("onNext => %s", t)
                    checkPermissionRes = t
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    checkPermissionRes = false
                    showPermissionDenyDialog()
                }

                override fun onComplete() {
                    Logger.t(TAG).d("onComplete")
                    // A denial, like an error, opens the deny dialog. A grant continues here only
                    // if the one-second wait has already ended; otherwise the runnable in
                    // handlerSplash continues.
                    if (checkPermissionRes) {
                        if (isPlayend) {
                            handleSplashConfig()
                        }
                    } else {
                        showPermissionDenyDialog()
                    }
                }
            })
    }

    fun showPermissionDenyDialog() {
        val dialog = getDialogInstance(
            getS(R.string.quit),
            getS(R.string.splash_permission_setting),
            getS(R.string.splash_permission_tips),
            false
        )
        // The first callback finishes this activity. The second opens the app's settings page with
        // GO_SETTING as the request code. The third does nothing.
        dialog.callback({
            finish()
        }, {
            goPermissionSetting(this@SplashActivity, this@SplashActivity.packageName, GO_SETTING)
        }, {

        })
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where a plain commit would throw.
        supportFragmentManager.beginTransaction().apply {
            add(dialog, "deny")
            commitAllowingStateLoss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Returning from settings repeats the permission request. If the one-second wait has
            // already ended, a grant leads straight into handleSplashConfig.
            GO_SETTING -> checkPermission()
        }
    }

    /**
     * Holds the countdown subscription. Once the composite is disposed, any disposable added to it
     * later is disposed immediately.
     */
    private var mCompositeDisposable: CompositeDisposable? = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops the countdown from updating views or starting an activity after
        // destruction.
        mCompositeDisposable?.dispose()
    }
}
