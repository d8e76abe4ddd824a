/*
 * Declares the presenter actions of a registration screen and the view they drive. The view
 * supplies account, password, code and channel through getters, and the presenter reports each
 * outcome through the matching boolean callback or the login success and failure calls.
 */
package com.jalvetec.business.mine.account

import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView

interface RegisterContract {
    interface Presenter : IBasePresenter {
        fun checkAccountExists()
        fun getVerifyCode()
        fun checkVerifyCode()
        fun register()
        fun login(data: Map<String, String>, platfromName: String)
        fun resetPasswd()
    }

    interface RegisterView : IBaseView {
        fun getAccount(): String
        fun getPassword(): String
        fun getVerifyCode(): String
        fun getChannelName(): String
        fun checkAccountRes(isExists: Boolean)
        fun getVerifyCodeRes(isSuccess: Boolean)
        fun checkVerifyCodeRes(isSuccess: Boolean)
        fun onRegisterRes(isSuccess: Boolean)
        fun loginSuccess()
        fun loginFailure()
        fun showLoading()
        fun closeLoading()
        fun updateCodeBtnTimer(count: Int, integer: Int)
        fun enableCodeBtn(enable: Boolean)
        fun onResetPasswdRes(isSuccess: Boolean)
    }
}
