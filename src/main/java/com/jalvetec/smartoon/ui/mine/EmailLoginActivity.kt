/*
 * LoginPresenter is created in init and reads its input through the LoginView getters. It reports
 * back by loginSuccess or loginFailure, and each of these closes the loading dialog that
 * showLoading opens. Success sets RESULT_OK and finishes the screen, while failure only shows a
 * toast and leaves the form open for another try.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.jalvetec.business.mine.account.LoginContract
import com.jalvetec.business.mine.account.LoginPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_email_login.*

/**
 * Logs in with email and password. RESULT_OK goes back to the sign-up screen, which passes it on
 * to the login screen.
 */
class EmailLoginActivity : BaseActivity<LoginPresenter>(), View.OnClickListener, LoginContract.LoginView {

    // Request code for starting the sign-up screen in its reset mode.
    private val REQUEST_RESET = 16917

    override fun getResId(): Int = R.layout.activity_email_login

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(true)
    }

    override fun getStatusBarColor() = Color.WHITE

    override fun init(savedInstanceState: Bundle?) {
        // Must be assigned before the listeners below can fire, since the login button calls
        // straight into the presenter.
        mPresenter = LoginPresenter(this)
        iv_email_login_back.setOnClickListener(this)
        btn_email_login.setOnClickListener(this)
        tv_email_login_forget.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_email_login_back -> onBackPressed()
            R.id.btn_email_login -> mPresenter.login()
            R.id.tv_email_login_forget -> {
                // Type 1 of the sign-up screen resets the password by email; the user then logs in here
                // with the new one.
                val intent = Intent(this, EmailRegActivity::class.java).apply {
                    putExtras(bundleOf("type" to 1))
                }
                startActivityForResult(intent, REQUEST_RESET)
            }
        }
    }

    // The account is trimmed of surrounding spaces; the password is passed exactly as typed,
    // spaces included.
    override fun getAccount(): String = ed_email_login_account.text.toString().trim()

    override fun getPassword(): String = ed_email_login_password.text.toString()

    // Email login always reports an empty channel name.
    override fun getChannelName(): String = ""

    override fun loginSuccess() {
        hideLoadingDialog()
        ToastUtils.show(R.string.login_success)
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun loginFailure() {
        hideLoadingDialog()
        toastS(R.string.login_failure)
    }

    override fun showLoading() {
        showLoadingDialog()
    }

}
