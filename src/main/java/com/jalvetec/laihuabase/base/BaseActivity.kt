/*
 * Base screen for the MVP layer: it sets up the window and system bars from an ActivityConfig,
 * then hands control to the subclass. In onCreate the subclass fills the config through
 * initActivityConfig before setContentView. The flags are then applied for status bar colour,
 * keeping the screen on, RxBus registration, orientation, status-bar icon colour and immersive
 * padding. After that come the subclass's init and the title-bar wiring. onResume and onPause
 * report the page name to StatisHelper. onDestroy dismisses the loading dialog, detaches the
 * presenter if one was assigned, and unregisters from RxBus under the same flag that registered
 * it, so that flag should not change after onCreate.
 */
package com.jalvetec.laihuabase.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.android.laihuabase.R
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper
import com.jalvetec.laihuabase.widget.dialog.LoadingDialog
import java.io.File

abstract class BaseActivity<P : IBasePresenter> : AppCompatActivity(), IBaseView {
    /**
     * Taken from the runtime class, so each subclass gets its own simple name.
     */
    val TAG = this.javaClass.simpleName
    /**
     * Subclasses assign this themselves; onDestroy checks isInitialized, so screens that never set
     * a presenter do not throw.
     */
    lateinit var mPresenter: P

    /**
     * Private, so subclasses can only change it inside initActivityConfig. The rest of the class
     * reads it later: on focus changes, in tryInitTitleBar and in onDestroy.
     */
    private val activityConfig = ActivityConfig()

    var mRxPermission: RxPermissions? = null
    /**
     * Built on first access and tied to this activity as its context.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //设置基本配置
        initActivityConfig(activityConfig)
        // Applied before the content view exists and again in onWindowFocusChanged whenever focus
        // returns.
        if (activityConfig.isHideNavigation) { hideNavigationBar() }

        setContentView(getResId())


        if (activityConfig.isUseStatusBar){
            // Uses getStatusBarColor, which subclasses may override; the default is colorPrimary.
            StatusBarUtil.setColor(this, getStatusBarColor(), 0)
        }

        //设置屏幕常亮
        if (activityConfig.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (activityConfig.isApplyRxBus) {
            RxBus.getDefault().register(this)
        }
        // This is an equality test on the whole flags value, not a bit test. It matches only when
        // FLAG_FULLSCREEN is the sole window flag.
        if (activityConfig.isPortraitScreenOrientation && window.attributes.flags == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            //全屏时竖屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        //状态栏透明时使用黑色状态栏组件
        if (activityConfig.isStatusBarTransparent) {
            setStatusBarDarkMode()
        }

        if (activityConfig.isSteep) {
            StatusBarUtil.setTransparentForImageViewInFragment(this, null)
            setStatusBarDarkMode()
        }

        //强制
        try {
            // The catch keeps an exception from this setter from aborting onCreate before init and
            // the title-bar setup run.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after the layout and window setup, so subclasses can look up views here. The
        // title-bar wiring follows afterwards.
        init(savedInstanceState)

        //绑定头部Back事件
        tryInitTitleBar()
    }

    /**
     * Called before setContentView. If left empty, the defaults stand: useStatusBar and portrait
     * are true, every other flag is false.
     */
    protected open fun initActivityConfig(activityConfig: ActivityConfig) {}

    open fun getStatusBarColor(): Int = ViewUtils.getColor(R.color.colorPrimary)

    //设置状态栏为黑色组件
    fun setStatusBarDarkMode() {
        // The three calls cover the stock API and two vendor-specific mechanisms. Calling all of
        // them lets whichever one the device supports take effect.
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
    }

    //设置状态栏为白色组件
    fun setStatusBarLightMode() {
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this, false)
        StatusBarUtil.MiuiSetStatusBarDarkMode(false, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, false)
    }

    private fun tryInitTitleBar() {
        // The back image is optional; layouts without that id simply get no handler.
        findViewById<View?>(R.id.title_bar_back_img)?.click {
            onBackPressed()
        }
        if (activityConfig.isSteep){
            // For immersive screens, the toolbar is pushed down by the status-bar height so its
            // content does not sit under the transparent bar.
            ViewUtils.setPaddingTop(findViewById(R.id.toolbarLayout), StatusBarUtil.getStatusBarHeight(this))
        }

    }

    override fun onResume() {
        super.onResume()
        // The default page name is an empty string unless getPageName is overridden.
        StatisHelper.onPageStart(getPageName())
        StatisHelper.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        StatisHelper.onPageEnd(getPageName())
        StatisHelper.onPause(this)
    }

    /**
     * 全面屏检测（按屏幕长宽比判断）
     *
     * @param context
     * @return true: 全面屏
     */
    @Volatile
    private var mIsAllScreenDevice: Boolean = false
    @Volatile
    private var mHasCheckAllScreen: Boolean = false
    /**
     * The result is cached in per-instance fields: the first call measures and later calls return
     * the cached value, even for another context. The short side is taken as width, so rotation
     * does not matter. For example, 1080x2340 gives 2340/1080 ≈ 2.17, which is at least 1.97, so
     * true; 1080x1920 gives ≈ 1.78, so false.
     */
    fun isAllScreenDevice(context: Context): Boolean {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice
        }
        // The checked flag is set before measuring, so a concurrent call made during the first one
        // sees false.
        mHasCheckAllScreen = true
        mIsAllScreenDevice = false
        val windowManager: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        val width: Float
        val height: Float
        if (point.x < point.y) {
            width = point.x.toFloat()
            height = point.y.toFloat()
        } else {
            width = point.y.toFloat()
            height = point.x.toFloat()
        }
        if (height / width >= 1.97f) {
            mIsAllScreenDevice = true
        }
        return mIsAllScreenDevice

    }

    fun hasNotchInScreen(): Boolean {
        return try {
            // Stops at the first check that returns true; an exception from any check yields
            // false.
            hasNotchInHW() || hasNotchInOppo() || hasNotchInVivo()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun hasNotchInHW(): Boolean {
        var ret = false
        ret = try {
            // Reflective lookup of a static vendor method; the class object passed to invoke is
            // ignored for a static call. Every failure path returns false, and the final Throwable
            // catch also covers Errors without logging them.
            val clz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val get = clz.getMethod("hasNotchInScreen")
            get.invoke(clz) as Boolean
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            false
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } catch (e: Throwable) {
            false
        }
        return ret
    }

    fun hasNotchInOppo(): Boolean {
        // This is a system feature flag, so no reflection is needed.
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    private fun hasNotchInVivo(): Boolean {
        return try {
            // Scans the declared methods for a case-insensitive name match and invokes the first
            // match with 0x20. If nothing matches, the result is false.
            val classFt: Class<*> = classLoader.loadClass("android.util.FtFeature")
            val method = classFt.declaredMethods
            if (method != null) {
                for (i in method.indices) {
                    val temp = method[i]
                    if (temp.name.equals("isFeatureSupport", ignoreCase = true)) {
                        return temp.invoke(classFt, 0x20) as Boolean
                    }
                }
                false
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 隐藏导航栏
     */
    fun hideNavigationBar() {
        val v = window.decorView
        // Replaces all existing visibility flags rather than adding to them. Under IMMERSIVE, a
        // swipe brings the bars back until these flags are set again.
        v.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * 显示导航栏
     */
    fun showNavigationBar() {
        val v = window.decorView
        // FULLSCREEN is still set here, so only the navigation bar comes back; the status bar
        // stays hidden.
        v.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * 隐藏状态栏
     */
    fun hideStatusBar() {
        window.decorView.apply {
            // ORs onto the current flags, so the navigation bar state is preserved.
            systemUiVisibility = systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    /**
     * 显示状态栏
     */
    fun showStatusBar() {
        window.decorView.apply {
            // Clears only the FULLSCREEN bit; the layout flags remain, so content still lays out
            // behind the status bar.
            systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
        }
    }

    override fun hideLoadingDialog() {
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
    }

    override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {
        // Nothing is shown on a finishing activity, since its window is going away.
        if (isFinishing) return
        loadingDialog.setCancelable(cancelCancel)
        // A null or empty message falls back to the dialog's default show().
        if (msg.isNullOrEmpty()) {
            loadingDialog.show()
        } else {
            loadingDialog.show(msg)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Boolean and: the navigation bar is re-hidden only on gaining focus, and only when
        // configured.
        if (hasFocus.and(activityConfig.isHideNavigation)) {
            hideNavigationBar()
        }
    }

    open fun getPageName(): String = ""

    /**
     * Exposes getPageName to Java callers as pageName().
     */
    val pageName: String
        @JvmName("pageName") get() = getPageName()

    override fun onDestroy() {
        super.onDestroy()
        hideLoadingDialog()
        if (::mPresenter.isInitialized) {
            // Detaches the view so the presenter stops referring to this destroyed screen.
            mPresenter.dropView()
        }
        if (activityConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this)
        }
    }

    protected fun scanMedia(path: String) {
        // Asks the media scanner to index a single file given by its path.
        val uri = Uri.fromFile(File(path))
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
    }

    protected fun sendBroadcastCompat(context: Context, intent: Intent) {
        // Below N the intent is broadcast as is. From N upward, the intent is copied and sent
        // explicitly to each receiver that queryBroadcastReceivers lists, which covers only
        // receivers declared in manifests. If none are found, nothing is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.sendBroadcast(intent)
            return
        }
        val changeReceiverIntent = Intent(intent)
        val receivers =
            context.packageManager.queryBroadcastReceivers(changeReceiverIntent, 0)
        for (resolveInfo in receivers) {
            // The same copy is reused, and only its target class changes on each iteration.
            changeReceiverIntent.setClassName(
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name
            )
            context.sendBroadcast(changeReceiverIntent)
        }
    }


    /**
     * Per-screen flags on top of AppConfig. Each flag can be set through its is-property, its
     * plain property or a set method, all writing one field; keepScreenOn has only its property.
     */
    class ActivityConfig : AppConfig() {
        /**
         * 状态栏透明
         */
        @set:JvmName("isStatusBarTransparentSet")
        var isStatusBarTransparent = false
        var statusBarTransparent: Boolean
            get() = isStatusBarTransparent
            @JvmName("statusBarTransparentSet") set(value) { isStatusBarTransparent = value }
        fun setStatusBarTransparent(value: Boolean) { isStatusBarTransparent = value }

        /**
         * 是不是竖屏 默认是竖屏
         */
        @set:JvmName("isPortraitScreenOrientationSet")
        var isPortraitScreenOrientation = true
        var portraitScreenOrientation: Boolean
            get() = isPortraitScreenOrientation
            @JvmName("portraitScreenOrientationSet") set(value) { isPortraitScreenOrientation = value }
        fun setPortraitScreenOrientation(value: Boolean) { isPortraitScreenOrientation = value }

        /**
         * 是否隐藏底部导航栏 默认不隐藏
         */
        @set:JvmName("isHideNavigationSet")
        var isHideNavigation = false
        var hideNavigation: Boolean
            get() = isHideNavigation
            @JvmName("hideNavigationSet") set(value) { isHideNavigation = value }
        fun setHideNavigation(value: Boolean) { isHideNavigation = value }

        /**
         * 是否启用状态栏颜色
         */
        @set:JvmName("isUseStatusBarSet")
        var isUseStatusBar = true
        var useStatusBar: Boolean
            get() = isUseStatusBar
            @JvmName("useStatusBarSet") set(value) { isUseStatusBar = value }
        fun setUseStatusBar(value: Boolean) { isUseStatusBar = value }

        /**
         * 保持屏幕常亮
         */
        var keepScreenOn = false

        /**
         * 沉浸式状态栏
         */
        @set:JvmName("isSteepSet")
        var isSteep = false
        var steep: Boolean
            get() = isSteep
            @JvmName("steepSet") set(value) { isSteep = value }
        fun setSteep(value: Boolean) { isSteep = value }

    }

}
