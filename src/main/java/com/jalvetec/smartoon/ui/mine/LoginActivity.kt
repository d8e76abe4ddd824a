/*
 * Login screen that offers Facebook, Google and Instagram sign-in through a ThirdLoginUtils
 * instance, plus a button that opens email registration. Third-party results come back through
 * onActivityResult, which hands them to mThirdLoginAPI; its success callback passes the returned
 * bean and platform name to LoginPresenter.login. A successful login arrives either as an RxBus
 * event handled by loginSuccess or as an OK result from the registration screen, and both paths
 * end in the same loginSuccess steps. RxBus delivery depends on setApplyRxBus(true) in
 * initActivityConfig.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.os.bundleOf
import com.jalvetec.business.mine.MineInfoUpdateRunnable
import com.jalvetec.business.mine.account.LoginContract
import com.jalvetec.business.mine.account.LoginPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.ThirdLoginUtils
import com.jalvetec.smartoon.utils.goPrivacy
import com.jalvetec.smartoon.utils.goTermsOfUse
import kotlinx.android.synthetic.main.activity_login.*

/**
 * 登录界面
 **/
class LoginActivity : BaseActivity<LoginPresenter>(), View.OnClickListener, LoginContract.LoginView {

    // Request code for the registration screen; onActivityResult matches it to treat a successful
    // registration as a login.
    val REQUEST_REGISTER = 17682
    //隐私政策
    private val clickSpan by lazy {
        val content = getString(R.string.login_privacy)
        SpannableString(content).apply {
            // This span covers exactly the phrase "Terms of Service", found by indexOf, so the
            // localized string must contain that English phrase; a missing phrase gives -1, and
            // setSpan rejects the range.
            setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#4e64ce")
                }

                override fun onClick(widget: View) {
                    this@LoginActivity.goTermsOfUse()
                }
            }, content.indexOf("Terms of Service"), content.indexOf("Terms of Service") + "Terms of Service".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // This span starts at "Privacy Policy" and runs to the end of the text, so any
            // characters after the phrase are clickable too.
            setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#4e64ce")
                }

                override fun onClick(widget: View) {
                    this@LoginActivity.goPrivacy()
                }
            }, content.indexOf("Privacy Policy"), getString(R.string.login_privacy).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        }
    }

    // Called by RxBus for a THIRD_LONG_SUCCESS event and also directly after a successful
    // registration. setResult comes before onBackPressed so the caller receives RESULT_OK as this
    // screen closes.
    @Subscribe(code = ValueOf.CloseFlag.THIRD_LONG_SUCCESS)
    override fun loginSuccess() {
        setResult(Activity.RESULT_OK)
        ToastUtils.show(R.string.login_success)
        // The profile refresh runs on its own thread, so closing the screen does not wait for it.
        Thread(MineInfoUpdateRunnable()).start()
        sendLoginSussessEvent()
        onBackPressed()
    }

    private fun sendLoginSussessEvent() {
        RxBus.getDefault().send(ValueOf.AccountFlag.CHANGE_LOGIN_STATE)
        RxBus.getDefault().send(ValueOf.CloseFlag.GO_MINE)
    }

    override fun loginFailure() {
        toastS(R.string.login_failure)
    }

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun getResId(): Int = R.layout.activity_login

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.run {
            setStatusBarTransparent(true)
            setApplyRxBus(true)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = LoginPresenter(this)
        btn_login_continue.setOnClickListener(this)
        iv_login_fb.setOnClickListener(this)
        iv_login_google.setOnClickListener(this)
        iv_login_ins.setOnClickListener(this)
        iv_login_back.setOnClickListener(this)
        // Extras are optional, and getString falls back to an empty string, so a missing pageName
        // skips the analytics event and mSourcePageId stays empty.
        intent.extras?.apply {
            val pageName = getString("pageName", "")
            val pageId = getString("pageId", "")  //来源页面的id
            mSourcePageId = pageId

            if (!pageName.isBlank()) {
                eventU("user_click_login" )
            }
        }
        // LinkMovementMethod lets the ClickableSpans receive taps; the transparent highlight hides
        // the tap background.
        login_privacy_tv.apply {
            text = clickSpan
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = ViewUtils.getColor(android.R.color.transparent)
        }
        // The callbacks are, in order, success, failure, cancel and start. The three outcome
        // callbacks hide the loading dialog that the start callback showed; success converts the
        // platform id to a name before calling the presenter.
        mThirdLoginAPI.setCallback({ pId, baseBean ->
            hideLoadingDialog()
            mPresenter.login(baseBean, ((ThirdLoginUtils.getPlatfromName(pId))))
            eventU("user_third_login_callback")
        }, { _, _ ->
            hideLoadingDialog()
            toastS(R.string.login_failure)
            eventU("user_third_login_callback")

        }, { _ ->
            hideLoadingDialog()
            toastS(R.string.cancel)
            eventU("user_third_login_callback")
        }, {
            showLoading()
        })
    }

    val mThirdLoginAPI = ThirdLoginUtils()
    var mSourcePageId = ""

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_login_continue -> {
                eventU("user_click_sign_up")
                goRegister()
            }
            R.id.iv_login_back -> onBackPressed()
            R.id.iv_login_fb -> {
                eventU("user_third_login_Facebook")
                mThirdLoginAPI.loginWithFacebook(this)
            }
            R.id.iv_login_google -> {
                eventU("user_third_login_Google")
                mThirdLoginAPI.loginWithGoogle(this)
            }
            R.id.iv_login_ins -> {
                eventU("user_third_login_Instagram")
                mThirdLoginAPI.loginWithInstagram(this)
            }
            else -> {
            }
        }
    }

    fun goRegister() {
        val intent = Intent(this, EmailRegActivity::class.java).apply {
            putExtras(bundleOf("type" to 0))
        }
        startActivityForResult(intent, REQUEST_REGISTER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Facebook handler first, whatever its request code, before the
        // request-specific branches below.
        mThirdLoginAPI.handleFacebookInResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ThirdLoginUtils.REQUEST_GOOGLE -> {
                mThirdLoginAPI.handleGoogleInResult(data)
            }
            ThirdLoginUtils.REQUEST_INS -> {
                // The Instagram token is read only on RESULT_OK with non-null data; any other
                // result shows the cancel toast.
                if (resultCode == Activity.RESULT_OK) {
                    data?.apply {
                        mThirdLoginAPI.handleInstagramToken(getStringExtra("token"))
                    }
                } else {
                    toastS(R.string.cancel)
                }
            }
            REQUEST_REGISTER -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Registration success reuses loginSuccess, so this screen also closes with
                    // RESULT_OK.
                    loginSuccess()
                }
            }
        }
    }

    override fun getStatusBarColor() = Color.WHITE

    override fun getAccount(): String {
        return ""
    }

    override fun getPassword(): String {
        return ""
    }

    override fun getChannelName(): String {
        return ""
    }
}
