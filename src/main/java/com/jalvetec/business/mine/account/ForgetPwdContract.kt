/*
 * Defines the presenter and view for password reset and phone binding. The presenter actions take
 * no arguments, and the view exposes getters for the account, verification code and password. Each
 * action's outcome is reported back through a matching boolean callback.
 */
package com.jalvetec.business.mine.account

import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView

interface ForgetPwdContract {
    interface Presenter : IBasePresenter {
        fun getVerifyCode()
        fun resetPassword()
        fun checkPhoneBinded()
        fun bindPhone()
    }

    interface ForgetPwdView : IBaseView {
        fun getVerifyCodeRes(isSuccess: Boolean)
        fun onResetPwdRes(isSuccess: Boolean)
        fun checkAccountRes(res: Boolean)
        fun onBindPhoneRes(isSuccess: Boolean)
        fun getAccount(): String
        fun getVerifyCode(): String
        fun getPassword(): String
        fun enableCodeBtn(enable: Boolean)
        fun updateCodeBtnTimer(count:Int,integer:Int)
    }
}
