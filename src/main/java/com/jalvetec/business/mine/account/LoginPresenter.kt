/*
 * Logs a user in either with account and password or with data from a third-party platform. Both
 * paths clear stored account info and send the request through provideTransformer(false); on
 * success they save the user id and account record before telling the view. Failures call
 * loginFailure and show the error message.
 */
package com.jalvetec.business.mine.account

import com.android.business.R
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter

class LoginPresenter(val view: LoginContract.LoginView) : BasePresenter(), LoginContract.Presenter {

    /**
     * Account is checked before password, and an empty value only shows a message and returns, so
     * no loading indicator or request happens.
     */
    override fun login() {
        val account = view.getAccount()
        val password = view.getPassword()
        when {
            FormatValidationTools.isEmpty(account) -> {
                ToastUtils.show(R.string.account_not_be_null)
                return
            }
            FormatValidationTools.isEmpty(password) -> {
                ToastUtils.show(R.string.pwd_not_be_null)
                return
            }
            else -> {
                view.showLoading()
                // Stored account info is cleared before the request, so a failed login leaves no
                // earlier user saved.
                AccountUtils.clearAccountInfo()
                val userApi = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
                val disposable = userApi.login(account, password)
                        .compose(provideTransformer(false))
                        .subscribe({ t ->
                            AccountUtils.saveUserId(t.id)
                            AccountMgr.saveAccountInfo(t)
                            view.loginSuccess()
                        }, {
                            view.loginFailure()
                            ToastUtils.show(it.localizedMessage)
                        })
                addDisposable(disposable)
            }
        }
    }


    /**
     * platfromName must not be null, because !! throws before any loading is shown; a missing key
     * in data also throws, from getLoginParams.
     */
    override fun login(data: Map<String, String>, platfromName: String?) {
        AccountUtils.clearAccountInfo()
        val userApi = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
        val loginParams = HandlerLoginParams.getLoginParams(data, platfromName!!)
        view.showLoading()
        val channelName = view.channelName
        // The channel name is added under "source" after the shared map is built.
        loginParams["source"] = channelName
        val disposable = userApi.thirdLogin(loginParams)
                .compose(provideTransformer(false))
                .subscribe({
                    AccountUtils.saveUserId(it.id)
                    val userEntity = HandlerLoginParams.getUserEntity(it)
                    AccountMgr.saveAccountInfo(userEntity)
                    view.loginSuccess()
                }, {
                    view.loginFailure()
                    ToastUtils.show(it.localizedMessage)
                })
        addDisposable(disposable)
    }
}
