/*
 * Runs a two-step screen that either resets a forgotten password or binds a phone number to the
 * current account, chosen by whether the launch intent's extras contain the "BindPhone" key. At
 * step 0 only the phone field shows, and the next button asks the presenter whether the number is
 * registered. checkAccountRes decides whether to move to step 1, which reveals the code, password,
 * get-code and eye controls. At step 1 the same button calls bindPhone or resetPassword. The
 * presenter reads input back through getAccount, getVerifyCode and getPassword, and drives the
 * get-code button's countdown.
 */
package com.jalvetec.smartoon.ui.mine

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.mine.account.ForgetPwdContract
import com.jalvetec.business.mine.account.ForgetPwdPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_forget_pwd.*

class ForgetPwdActivity : BaseActivity<BasePresenter>(), View.OnClickListener, ForgetPwdContract.ForgetPwdView{

    /**
     * 是否是绑定手机号的
     * 与忘记密码使用的是同一个入口
     */
    var isBindPhone = false

    /**
     * 当前步骤：0 为输入手机号，1 为输入验证码和密码
     */
    var septCount = 0

    // The outcome depends on the mode. In bind mode a number that is already registered stops the
    // flow, and in reset mode an unregistered number does. For example, in reset mode with res
    // false a toast shows and the screen stays at step 0.
    override fun checkAccountRes(res: Boolean) {
        if(isBindPhone) {
            if(res){
                ToastUtils.show(R.string.account_phone_binded)
                return
            }
        }else{
            if(!res){
                ToastUtils.show(R.string.account_phone_not_reg)
                return
            }
        }
        ed_forget_pwd_account.visibility = View.GONE
        ed_forget_pwd_verify_code.visibility = View.VISIBLE
        ed_forget_pwd_pwd.visibility = View.VISIBLE
        btn_forget_get_code.visibility = View.VISIBLE
        iv_forget_pwd_eye.visibility = View.VISIBLE
        // goNext calls checkPhoneBinded only while septCount is 0, so this step moves it from 0 to
        // 1.
        septCount++
    }

    /**
     * 绑定手机号
     */
    override fun onBindPhoneRes(isSuccess: Boolean) {
        if (isSuccess) {
            // The new phone is saved only if account info exists, but the success toast and
            // closing happen either way.
            AccountMgr.getAccountInfo()?.let {
                it.phone = ed_forget_pwd_account.editableText.trim().toString()
                AccountMgr.saveAccountInfo(it)
            }
            ToastUtils.show(R.string.account_phone_bind_success)
            onBackPressed()
        }
    }

    // These getters trim the values they return to the presenter, so surrounding spaces are never
    // sent.
    override fun getAccount() = ed_forget_pwd_account.editableText.trim().toString()

    override fun getVerifyCode() = ed_forget_pwd_verify_code.editableText.trim().toString()

    override fun getPassword() = ed_forget_pwd_pwd.editableText.trim().toString()

    override fun getVerifyCodeRes(isSuccess: Boolean) {

    }

    override fun onResetPwdRes(isSuccess: Boolean) {
        if(isSuccess){
            ToastUtils.show(R.string.reset_pwd_success_and_go_login)
            onBackPressed()
        }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(false)
    }

    // Enabling the button restores the get-code label. Disabling it keeps the current text, which
    // updateCodeBtnTimer then replaces.
    override fun enableCodeBtn(enable: Boolean) {
        btn_forget_get_code.isEnabled = enable
        if(enable) {
            btn_forget_get_code.text = getString(R.string.hint_get_verify_code)
        }
    }

    // The remaining seconds show only when integer does not exceed count. With count 60, integer
    // 42 shows "42s", while integer 61 leaves the text unchanged.
    override fun updateCodeBtnTimer(count: Int, integer: Int) {
        if(integer <= count) {
            btn_forget_get_code.text = String.format("%ds", integer)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarDarkMode()
        // Only the presence of the key matters; its value is never read.
        intent?.extras?.let {
            if(it.containsKey("BindPhone")){
                isBindPhone = true
            }
        }
        mPresenter = ForgetPwdPresenter(this)
        findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener (this)
        btn_forget_pwd_next.setOnClickListener (this)

        // Bind mode shows an empty title, a confirm label on the next button and the bind tips.
        val title = if (isBindPhone){ "" }else {getS(R.string.reset_pwd)}
        if (isBindPhone) btn_forget_pwd_next.text = getString(R.string.account_phone_bind_confirm)
        tv_bind_tips.setVisible(isBindPhone)
        findViewById<TextView>(R.id.tv_topbar_title).text = title

        findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_topback_right).visibility = View.GONE
        btn_forget_get_code.setOnClickListener(this)
        iv_forget_pwd_eye.setOnClickListener(this)
        // Tag "1" means the password is masked, and onClick toggles it between "1" and "0".
        iv_forget_pwd_eye.tag = "1"
        ed_forget_pwd_account.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This uses the untrimmed length, so exactly 11 raw characters enable the button.
                // goNext then checks the trimmed text again.
                btn_forget_pwd_next.isEnabled = ed_forget_pwd_account.editableText.length == 11
            }
        })
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.iv_topbar_back -> {
                goBack()
            }

            R.id.btn_forget_get_code -> {
                (mPresenter as ForgetPwdPresenter).getVerifyCode()
            }

            R.id.iv_forget_pwd_eye -> {
                if(v.tag == "1"){
                    v.tag = "0"
                    (v as ImageView).setImageResource(R.drawable.ic_eye_open)
                    ed_forget_pwd_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    (v as ImageView).setImageResource(R.drawable.ic_eye_closed)
                    ed_forget_pwd_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
                    v.tag = "1"
                }
                // This puts the cursor back at the end of the password after the transformation
                // method changes.
                ed_forget_pwd_pwd.setSelection(ed_forget_pwd_pwd.editableText.length)
            }

            R.id.btn_forget_pwd_next -> {
               goNext()
            }

        }
    }

    fun goNext(){
        val account = ed_forget_pwd_account.editableText.trim().toString()
        // "13800000000" passes this check, a 10-digit number fails on length, and "23800000000"
        // fails because it does not start with "1".
        if(FormatValidationTools.isEmpty(account) || account.length != 11 || !account.startsWith("1")){
            ToastUtils.show(R.string.phone_num_error)
            return
        }
        // Step 0 only checks registration. Step 1 submits the code and password to the presenter
        // for the current mode.
        if(septCount == 0){
            (mPresenter as ForgetPwdPresenter).checkPhoneBinded()
        }else{
            if(isBindPhone){
                (mPresenter as ForgetPwdPresenter).bindPhone()
            }else{
                (mPresenter as ForgetPwdPresenter).resetPassword()
            }
        }
    }

    // At step 1 the back arrow returns to the phone step instead of leaving, hiding the controls
    // that checkAccountRes showed. The typed code and password stay in their fields.
    fun goBack(){
        if(septCount == 1){
            ed_forget_pwd_pwd.visibility = View.GONE
            ed_forget_pwd_verify_code.visibility = View.GONE
            ed_forget_pwd_account.visibility = View.VISIBLE
            btn_forget_get_code.visibility = View.GONE
            iv_forget_pwd_eye.visibility = View.GONE
            septCount--
        }else{
            onBackPressed()
        }
    }

    // The presenter's countdown timer is stopped after the base teardown.
    override fun onDestroy() {
        super.onDestroy()
        (mPresenter as ForgetPwdPresenter).stopTimer()
    }

    override fun getResId(): Int {
        return R.layout.activity_forget_pwd
    }

    // The white status bar goes with the dark status bar mode set in init and the non-transparent
    // bar set in initActivityConfig.
    override fun getStatusBarColor(): Int {
        return Color.WHITE;
    }

}
