/*
 * Settings screen that fills each settings row through initItem with a title, subtitle, right-hand
 * text, divider and click action, then wires actions to the rows. Clearing the cache wipes Glide's
 * disk cache off the calling chain and refreshes the size shown, with the work tracked by the
 * presenter. Checking for updates fetches version info, lets checkNeedUpdate decide whether the
 * update is newer and forced, and hands it to UpdateAppUtils. Logging out asks for confirmation,
 * calls the API, broadcasts account events and closes the screen. onActivityResult resumes an
 * install that had to wait for the unknown-sources permission.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.jalvetec.business.data.UpdateInfoEntity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.StorageTools
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.cache.ApiCacheMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.UpdateAppUtils
import com.jalvetec.smartoon.utils.gotoAboutUsActivity
import com.jalvetec.smartoon.utils.gotoWebActivity
import com.jalvetec.smartoon.utils.goPrivacy

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.observers.ResourceObserver

import kotlinx.android.synthetic.main.activity_setting.*
import kotlinx.android.synthetic.main.activity_setting.view.*

class SettingActivity : BaseActivity<IBasePresenter>() {

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            setSteep(true)
        }
    }

    // mPresenter must be assigned before the rows are wired, because the clear-cache action
    // registers its disposable on it.
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        title_bar_title_tv.text = getS(R.string.setting)
        toolbar_bottom_line.setVisible(true)

        // Subject and body are passed as empty strings, so the mail app opens with only the
        // recipient filled in.
        initItem(concat_us, R.string.concat_us, isShowLine = true, click = {
            sendEmail(this, "", "", "feedback@mail.example")
        })
        initItem(help_support, R.string.help_support, click = {
            gotoWebActivity(UrlHelper.getFeedbackUrl(), getS(R.string.help_support))
        })
        initItem(course, R.string.course, isShowLine = true, click = {
            gotoWebActivity(UrlHelper.courseUrl, getS(R.string.course))
        })
        // The initial right-hand text is the cache size computed once here; it is only recomputed
        // after a successful clear.
        initItem(clear_cache, R.string.clear_cache, R.string.clear_cache_subtitle, getCacheSize(), click = {
            eventU("setup_click_clear_cache")
            mPresenter.addDisposable(
                Observable.fromCallable { Glide.get(this).clearDiskCache() }
                    .schedule()
                    .subscribeWith(object : ResourceObserver<Any>() {
                        override fun onComplete() {

                        }

                        // fromCallable emits clearDiskCache's result once, so this runs a single
                        // time per clear and redraws the row with the new size.
                        override fun onNext(t: Any) {
                            initItem(clear_cache, R.string.clear_cache, R.string.clear_cache_subtitle, getCacheSize())
                        }

                        // Failures are swallowed, leaving the previously shown size in place.
                        override fun onError(e: Throwable) {
                        }
                    }))
        })
        initItem(about_us, R.string.about_us, isShowLine = false, click = {
            eventU("setup_about_us")
            gotoAboutUsActivity(this@SettingActivity)
        })
        initItem(privacy, R.string.privacy, click = {
            goPrivacy()
        })

        initItem(check_update, R.string.check_update, isShowLine = false, click = {
            RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java).checkVersion()
                .schedule()
                .subscribe(Consumer {
                    // needUpdate is computed first because checkNeedUpdate rewrites force; the
                    // debug override below must run after it or it would be overwritten.
                    val needUpdate = checkNeedUpdate(AppUtils.getAppVersionCode(), it)
                    if (AppUtils.getAppVersionName().contains("debug")) {//调试版，不强制更新
                        it.force = false
                    }
                    if (needUpdate) {
                        // When an update is needed but window is not 1, nothing is shown at all,
                        // not even the "already newest" toast.
                        if (it.window == 1) {//如果是显示升级
                            UpdateAppUtils.sNewVersionCode = LhStringUtils.parseInt("${it.versionCode}")
                            UpdateAppUtils(it, this).update(supportFragmentManager) {
                                // The install callback passes the app's FileProvider authority,
                                // which must match the one declared for the package.
                                AppUtils.installApp(this, it, "com.jalvetec.smartoon.android7.fileprovider")
                            }
                        }
                    } else {
                        toastS(R.string.mine_setting_is_new_version)
                    }
                }, Consumer {
                    ToastUtils.show(it.localizedMessage)
                })
        })
        quit.round(20f, Color.TRANSPARENT, 1f, Color.parseColor("#d20000"))
        quit.click {
            eventU("setup_click_log_out")
            // Only the second of the three callbacks acts; the other two leave the dialog with no
            // side effect.
            val dialog = getDialogInstance(getS(R.string.cancel), getS(R.string.sure), getS(R.string.quit_question))
            dialog.callback({

            }, {
                RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java).logout()
                    .buildScheduler()
                    .callBack({ it ->
                        RxBus.getDefault().send(ValueOf.AccountFlag.CHANGE_LOGIN_STATE)
                        RxBus.getDefault().send(ValueOf.Mine.QUIT_ACCOUNT)
                        onBackPressed()
                        AccountUtils.clearAccountInfo()
                    })
            }, {

            })
            dialog.show(supportFragmentManager, "quitDialog")
        }
    }

    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; if none can handle it,
    // startActivity throws and the user gets a toast instead.
    private fun sendEmail(context: Context, title: String, content: String, address: String) {
        val uri = Uri.parse("mailto:$address")
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra(Intent.EXTRA_EMAIL, address)// 发送邮箱地址
        intent.putExtra(Intent.EXTRA_SUBJECT, title)// 邮件标题
        intent.putExtra(Intent.EXTRA_TEXT, content)//邮件内容
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            toastS(R.string.no_email_app)
        }
    }

    // Calling this again on the same row overwrites every text and replaces the click handler, so
    // any caller that omits click leaves the default no-op lambda.
    private fun initItem(view: View, title: Int, subTitle: Int = -1, rightTvContent: String? = "", isShowLine: Boolean = true, click: (view: View) -> Unit = {}) {
        view.item_setting_title_tv.text = getS(title)
        view.item_setting_subtitle_tv.text = getS(subTitle)
        view.item_setting_right_tv.text = rightTvContent
        view.item_setting_bottom_line.setVisible(isShowLine)
        view.click { click(it) }
    }

    // Sums Glide's photo cache directory in MB with the API cache size. Totals of 0.001 or less
    // show "0MB"; for example 0.0005 becomes "0MB", while 12.5 is formatted through the cache_size
    // string resource.
    fun getCacheSize(): String {
        return (StorageTools.getFileDirectoryTotalMB(Glide.getPhotoCacheDir(Injection.appInject.application)) + ApiCacheMgr.getApiCacheSize()).let {
            if (it <= 0.001f)
                "0MB"
            else
                ViewUtils.getString(R.string.cache_size, it)
        }
    }

    // Mutates the entity. Escaped "\n" sequences in description become real line breaks whether or
    // not an update is needed. Example: local 10, remote 12, update "0", lastForceVersionCode 11
    // gives force = true (10 < 11) and returns true. With local 12 and remote 12 it returns false
    // and leaves force untouched.
    fun checkNeedUpdate(localVersion: Int, updateInfoEntity: UpdateInfoEntity): Boolean {
        val integer = Integer.valueOf(updateInfoEntity.versionCode)
        //更新内容换行转义
        val description = updateInfoEntity.description
        if (!LhStringUtils.isEmpty(description))
            updateInfoEntity.description = description.replace("\\n", "\n")
        if (localVersion < integer) {
            // "1"为强制更新
            updateInfoEntity.force = updateInfoEntity.update == "1"
            if (localVersion < updateInfoEntity.lastForceVersionCode) {
                updateInfoEntity.force = true
            }
            return true
        } else {
            return false
        }
    }

    // Handles the return from the unknown-sources settings screen. On RESULT_OK it retries the
    // pending install if permission is now granted; otherwise it shows a dialog whose button
    // retries.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == AppUtils.INSTALL_PERMISS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (AppUtils.hasInstallPermission(this)) {
                    AppUtils.retryInstall(this, "com.jalvetec.smartoon.android7.fileprovider")
                } else {
                    getDialogInstance(getString(R.string.ok),
                        getString(R.string.allow_unknown_install)).apply {
                        centerClick = {
                            AppUtils.retryInstall(this@SettingActivity, "com.jalvetec.smartoon.android7.fileprovider")
                        }
                    }.also {
                        supportFragmentManager.beginTransaction().apply {
                            add(it, "permission")
                            // Commits immediately and tolerates state loss, so adding the dialog
                            // does not throw if the activity state was already saved.
                            commitNowAllowingStateLoss()
                        }
                    }
                }
            }
        }
    }

    // Layout inflated by the base activity; the synthetic view references used in init come from
    // it.
    override fun getResId() = R.layout.activity_setting

    override fun getStatusBarColor() = Color.WHITE
}
