/*
 * Runs a three-step email flow on one text field: the email, then a verification code, then a
 * password. It serves either registration (type 0) or password reset (type 1), chosen by the
 * "type" intent extra. mSeptIndex holds the current step. handleSept checks the field, stores its
 * value in mEmail, mVerifyCode or mPassword, and calls RegisterPresenter, which is built with this
 * activity and can read those values through getAccount, getVerifyCode and getPassword. The
 * RegisterView result callbacks then move the step on and call updateUI, which resets the same
 * field's length filter, hint, title and nearby controls for the new step.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.jalvetec.business.mine.account.RegisterContract
import com.jalvetec.business.mine.account.RegisterPresenter
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.hideSoftKeyboard
import com.jalvetec.framework.utils.function.showSoftKeyboard
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_email_reg.*

class EmailRegActivity : BaseActivity<RegisterPresenter>(), View.OnClickListener,
    RegisterContract.RegisterView {
    // Loaded in init; showLoadingDialog and hideLoadingDialog check isInitialized, so calls made
    // before init has run do nothing.
    lateinit var loadingAnimation: Animation

    // Request code for EmailLoginActivity; onActivityResult matches it so that a successful login
    // there also closes this screen.
    val REQUEST_LOGIN = 16916
    // Caps the field at 6 characters in the code step, which matches the onTextChanged rule that
    // enables Next only at exactly 6.
    val fiter_verify_code = InputFilter.LengthFilter(6)
    // Length cap for the field while it holds an email address.
    val fiter_normal = InputFilter.LengthFilter(32)
    // Cap for the password step; 16 is also the top of the 6..16 range that enables Next.
    val filter_password = InputFilter.LengthFilter(16)

    // 0:注册 1：重置密码
    private var type: Int = 0
    // Set only after handleSept accepts an email; stepping back does not clear it.
    private var mEmail: String = ""
    private var mVerifyCode: String = ""
    private var mPassword: String = ""
    // Current step, one of the SEPT_TYPE values 0..2; back() decrements it directly, so the steps
    // must stay numbered in order starting at 0.
    var mSeptIndex = SEPT_TYPE.INPUT_EMAIL

    interface SEPT_TYPE {
        companion object {
            const val INPUT_EMAIL = 0
            const val INPUT_VERIFY_CODE = 1
            const val INPUT_PASSWD = 2
        }
    }

    override fun getResId() = R.layout.activity_email_reg

    override fun enableCodeBtn(enable: Boolean) {
    }


    // On success, stops the countdown and moves to the password step. On failure the step and the
    // field stay as they are, and this method shows no message.
    override fun checkVerifyCodeRes(isSuccess: Boolean) {
        if (isSuccess) {
            mPresenter.stopTimer()
            mSeptIndex = SEPT_TYPE.INPUT_PASSWD
            updateUI()
            ed_email_reg.showSoftKeyboard()
        }
    }


    override fun getAccount(): String {
        return mEmail
    }


    override fun getVerifyCode(): String {
        return mVerifyCode
    }

    override fun getPassword(): String {
        return mPassword
    }


    // In register mode handleSept asks for this check first; an existing account ends with a
    // toast, otherwise a code is requested and its outcome arrives in getVerifyCodeRes.
    override fun checkAccountRes(isExists: Boolean) {
        if (isExists) {
            toastS(R.string.account_already_exists)
        } else {
            mPresenter.getVerifyCode()
        }
    }

    // Also reached after a resend, when mSeptIndex is already INPUT_VERIFY_CODE; in both cases the
    // field is emptied and Next stays disabled until six characters are typed.
    override fun getVerifyCodeRes(isSuccess: Boolean) {
        if (isSuccess) {
            ed_email_reg.setText("")
            setVisible(iv_email_clear, false)
            setVisible(tv_verify_code_time, true)
            setVisible(tv_verify_code_resend, false)
            fab_email_next.isEnabled = false
            mSeptIndex = SEPT_TYPE.INPUT_VERIFY_CODE
            updateUI()
            ed_email_reg.showSoftKeyboard()
        }
    }

    // The sign-up event is logged for both outcomes. A successful registration goes on to login(),
    // whose result arrives in loginSuccess or loginFailure.
    override fun onRegisterRes(isSuccess: Boolean) {
        if (isSuccess) {
            mPresenter.login()
        } else {
            toastS(getString(R.string.register_failed))
        }
        eventU("user_sign_up_callback", isSuccess)
    }

    // On success, returns RESULT_OK to the caller and closes; on failure, stays on the password
    // step so the user can submit again.
    override fun onResetPasswdRes(isSuccess: Boolean) {
        eventU("user_reset_password_callback", isSuccess)
        if (isSuccess) {
            setResult(Activity.RESULT_OK)
            toastS(getString(R.string.reset_success))
            finish()
        } else {
            toastS(getString(R.string.reset_failed))
        }
    }

    // Ignored unless the code step is showing and integer is no larger than count. Example:
    // integer 60 shows "60s" with resend hidden; at integer 1 the "1s" text is set but hidden, and
    // the resend link appears instead.
    override fun updateCodeBtnTimer(count: Int, integer: Int) {
        if (mSeptIndex == SEPT_TYPE.INPUT_VERIFY_CODE && integer <= count) {
            tv_verify_code_time.text = String.format("%ds", integer)
            if (integer == 1) {
                setVisible(tv_verify_code_time, false)
                setVisible(tv_verify_code_resend, true)
            } else {
                setVisible(tv_verify_code_resend, false)
            }
        }
    }

    override fun loginSuccess() {
        toastS(getString(R.string.register_sussess))
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun loginFailure() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun closeLoading() {
        hideLoadingDialog()
    }

    // Next first clears focus and hides the keyboard, then runs the check for the current step.
    override fun onClick(v: View?) {
        v?.apply {
            when (v.id) {
                R.id.fab_email_next -> {
                    ed_email_reg.clearFocus()
                    ed_email_reg.hideSoftKeyboard()
                    next()
                }
                R.id.iv_email_reg_back -> {
                    back()
                }
                R.id.iv_email_clear -> {
                    ed_email_reg.setText("")
                }
                // Forces the code step before asking again, so getVerifyCodeRes redraws the code
                // layout and restarts the visible timer.
                R.id.tv_verify_code_resend -> {
                    mSeptIndex = SEPT_TYPE.INPUT_VERIFY_CODE
                    mPresenter.getVerifyCode()
                }
                R.id.iv_email_reg_eye -> {
                    // tag "1": password hidden, "0": password shown
                    if (v.tag == "0") {
                        iv_email_reg_eye.setImageResource(R.drawable.icon_eye_close)
                        ed_email_reg.transformationMethod = PasswordTransformationMethod.getInstance()
                        iv_email_reg_eye.tag = "1"
                    } else {
                        // Any tag other than "0", including null, is treated as hidden, so this
                        // branch unmasks the text and marks it shown.
                        v.tag = "0"
                        (v as ImageView).setImageResource(R.drawable.icon_eye_open)
                        ed_email_reg.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }
                    // Swapping the transformation method can move the cursor, so it is put back at
                    // the end of the text.
                    ed_email_reg.setSelection(ed_email_reg.editableText.length)
                }
                R.id.tv_log_in -> {
                    // Opened for a result so that a successful login elsewhere also closes this
                    // flow.
                    val intent = Intent(this@EmailRegActivity, EmailLoginActivity::class.java)
                    startActivityForResult(intent, REQUEST_LOGIN)
                }
            }
        }
    }

    fun next() {
        handleSept()
    }

    // Stops the countdown on every step back. From the email step the index drops to -1 and the
    // activity finishes; from a later step the previous layout is redrawn.
    fun back() {
        mPresenter.stopTimer()
        mSeptIndex--
        if (mSeptIndex < 0) {
            finish()
            return
        }
        updateUI()
    }

    // Routes the system back key through the step logic instead of closing the screen at once.
    override fun onBackPressed() {
        back()
    }

    // The two modes differ in the title, the hint text and the login links; showCodeLayout and
    // showPasswdLayout hide those links again. A type other than 0 or 1 changes only the cursor.
    fun updateUI() {
        when (type) {
            0 -> {
                setVisible(tv_email_reg_login, true)
                setVisible(tv_log_in, true)
                when (mSeptIndex) {
                    SEPT_TYPE.INPUT_EMAIL -> {
                        setVisible(tv_hint_detail, false)
                        showEmailLayout(getS(R.string.register_email_title))
                    }
                    SEPT_TYPE.INPUT_VERIFY_CODE -> showCodeLayout()
                    SEPT_TYPE.INPUT_PASSWD -> showPasswdLayout(getString(R.string.hint_please_input_password))
                }
            }
            1 -> {
                setVisible(tv_email_reg_login, false)
                setVisible(tv_log_in, false)
                when (mSeptIndex) {
                    SEPT_TYPE.INPUT_EMAIL -> {
                        setVisible(tv_hint_detail, true)
                        tv_hint_detail.text = getS(R.string.forgot_password_email_describe)
                        showEmailLayout(getS(R.string.forgot_password))
                    }
                    SEPT_TYPE.INPUT_VERIFY_CODE -> showCodeLayout()
                    SEPT_TYPE.INPUT_PASSWD -> showPasswdLayout(getString(R.string.reset_pwd))
                }
            }
        }
        // Keeps the cursor at the end after the layout code has changed the text or filters.
        ed_email_reg.setSelection(ed_email_reg.editableText.length)
    }

    // Empties the field and always starts with the password masked and the eye tag set to "1", so
    // the first tap on the eye shows the password.
    private fun showPasswdLayout(title: String) {
        setVisible(tv_hint_detail, false)
        ed_email_reg.setText("")
        setVisible(tv_verify_code_time, false)
        ed_email_reg.hint = getString(R.string.hint_password)
        setVisible(iv_email_reg_eye, true)
        setVisible(tv_log_in, false)
        setVisible(tv_email_reg_login, false)
        setVisible(tv_verify_code_resend, false)
        tv_email_reg_title.text = title
        ed_email_reg.filters = arrayOf(filter_password)
        iv_email_reg_eye.setImageResource(R.drawable.icon_eye_close)
        ed_email_reg.transformationMethod = PasswordTransformationMethod.getInstance()
        iv_email_reg_eye.tag = "1"
    }

    // Leaves the resend link's visibility alone; getVerifyCodeRes and updateCodeBtnTimer decide
    // it.
    private fun showCodeLayout() {
        ed_email_reg.requestFocus()
        setVisible(tv_hint_detail, false)
        setVisible(tv_log_in, false)
        setVisible(tv_email_reg_login, false)
        ed_email_reg.setText("")
        tv_email_reg_title.text = getString(R.string.please_input_code)
        ed_email_reg.hint = getString(R.string.six_verification_code)
        ed_email_reg.filters = arrayOf(fiter_verify_code)
        setVisible(tv_verify_code_time, true)
        setVisible(iv_email_reg_eye, false)
    }

    // Unlike the other two layouts, this one does not clear the field, so whatever text it already
    // holds is kept.
    private fun showEmailLayout(title: String) {
        tv_email_reg_title.text = title
        setVisible(tv_verify_code_time, false)
        setVisible(tv_log_in, true)
        setVisible(tv_email_reg_login, true)
        setVisible(tv_verify_code_resend, false)
        setVisible(iv_email_reg_eye, false)
        ed_email_reg.filters = arrayOf(fiter_normal)
        ed_email_reg.hint = getString(R.string.hint_email_address)
    }

    // Acts on the trimmed field text. Email: it must be non-empty and pass isEmail; register mode
    // then checks whether the account exists, while reset mode requests a code directly. Code and
    // password: only emptiness is checked here, and the length rules are enforced by enabling Next
    // in onTextChanged.
    fun handleSept() {
        when (mSeptIndex) {
            SEPT_TYPE.INPUT_EMAIL -> {
                val account = ed_email_reg.editableText.toString().trim()
                when {
                    account.isEmpty() -> toastS(R.string.email_empty)
                    !FormatValidationTools.isEmail(account) -> {
                        toastS(R.string.hint_please_input_a_valid_email)
                    }
                    else -> {
                        mEmail = account
                        when (type) {
                            0 -> {
                                mPresenter.checkAccountExists()
                            }
                            1 -> {
                                mPresenter.getVerifyCode()
                            }
                        }
                    }
                }
            }
            SEPT_TYPE.INPUT_VERIFY_CODE -> {
                val code = ed_email_reg.editableText.toString().trim()
                if (FormatValidationTools.isEmpty(code)) {
                    toastS(R.string.hint_please_input_verification_code)
                } else {
                    mVerifyCode = code
                    mPresenter.checkVerifyCode()
                }
            }
            SEPT_TYPE.INPUT_PASSWD -> {
                val passwd = ed_email_reg.editableText.toString().trim()
                when {
                    FormatValidationTools.isEmpty(passwd) -> toastS(R.string.hint_please_input_password)
                    else -> {
                        mPassword = passwd
                        when (type) {
                            0 -> {
                                mPresenter.register()
                            }
                            1 -> {
                                mPresenter.resetPasswd()
                            }
                        }
                    }
                }
            }
        }
    }


    // The TextWatcher is attached before updateUI, so text cleared by the layout code also updates
    // the Next button. The type defaults to 0 when the extras or the key are missing.
    override fun init(savedInstanceState: Bundle?) {
        loadingAnimation = AnimationUtils.loadAnimation(this@EmailRegActivity, R.anim.anim_loading_rotate)
        type = intent.extras?.getInt("type") ?: 0
        mPresenter = RegisterPresenter(this)
        tv_email_reg_login.setOnClickListener(this)
        fab_email_next.setOnClickListener(this)
        tv_verify_code_resend.setOnClickListener(this)
        iv_email_reg_eye.setOnClickListener(this)
        iv_email_clear.setOnClickListener(this)
        tv_log_in.setOnClickListener(this)
        iv_email_reg_back.setOnClickListener(this)
        ed_email_reg.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Next is enabled for any non-empty email, a code of exactly 6 characters, or a
            // password of 6 to 16 characters. For example, 5 characters gives disabled and 16
            // gives enabled; a 17th cannot be typed because of filter_password.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setVisible(iv_email_clear, s.isNotEmpty())
                when (mSeptIndex) {
                    SEPT_TYPE.INPUT_EMAIL -> {
                        setNextBtnEnable(ed_email_reg.text.isNotEmpty())
                    }
                    SEPT_TYPE.INPUT_VERIFY_CODE -> {
                        setNextBtnEnable(ed_email_reg.text.length == 6)
                    }
                    SEPT_TYPE.INPUT_PASSWD -> {
                        ed_email_reg.editableText.length.apply {
                            var enabled = false
                            if (this in 6..16) {
                                enabled = true
                            }
                            setNextBtnEnable(enabled)
                        }
                    }
                }
            }
        })
        // Next starts disabled, since the field is empty when the screen opens.
        setNextBtnEnable(false)
        updateUI()
        autoHideKeybord(parentview)
        ed_email_reg.requestFocus()
        // Shows the clear icon whenever the field is focused, even when it is empty, until the
        // next text change applies the non-empty rule.
        ed_email_reg.setOnFocusChangeListener { v, hasFocus -> setVisible(iv_email_clear, hasFocus) }
    }

    // Half opacity is the only visual sign of the disabled state.
    fun setNextBtnEnable(enable: Boolean) {
        fab_email_next.isEnabled = enable
        fab_email_next.alpha = if (enable) 1f else 0.5f
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        activityConfig.setSteep(true)
    }

    override fun getChannelName(): String {
        return ""
    }

    // Passes a successful login from EmailLoginActivity back to this screen's caller.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Short local wrapper around the setVisible extension.
    private fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    // Walks the view tree recursively. Each view whose class name contains "Layout" becomes
    // clickable and focusable in touch mode, and it hides the keyboard on touch. The listener
    // returns false, so the touch still reaches normal handling.
    fun autoHideKeybord(view: View) {
        if (view.javaClass.name.contains("Layout")) {
            view.isClickable = true
            view.isFocusableInTouchMode = true
            view.setOnTouchListener { v, event ->
                v.hideSoftKeyboard()
                false
            }
        }
        if (view is ViewGroup) {
            var size = view.childCount
            for (i in 0 until size) {
                val innerView = view.getChildAt(i)
                autoHideKeybord(innerView)
            }
        }
    }

    // No dialog is shown; the Next button swaps to a loading icon and rotates instead. fillAfter
    // keeps the last frame, and msg and cancelCancel are not used.
    override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {
        if (this::loadingAnimation.isInitialized) {
            fab_email_next.setImageResource(R.drawable.icon_fab_loading)
            loadingAnimation.fillAfter = true
            fab_email_next.startAnimation(loadingAnimation)
        }
    }

    // Restores the Next icon and stops the rotation started by showLoadingDialog.
    override fun hideLoadingDialog() {
        if (this::loadingAnimation.isInitialized) {
            fab_email_next.setImageResource(R.drawable.icon_next)
            loadingAnimation.reset()
            loadingAnimation.cancel()
            fab_email_next.clearAnimation()
        }
    }

    // Stops the countdown and the button spinner when the screen is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        mPresenter.stopTimer()
        hideLoadingDialog()
    }
}
