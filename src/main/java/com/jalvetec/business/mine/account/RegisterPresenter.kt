/*
 * Drives the account screen's network work for a RegisterContract.RegisterView: registration,
 * password reset, verification codes, account-existence checks, and password or third-party login.
 * Each action reads its inputs from the view and shows a loading indicator. It then sends one
 * request through a UserApi built from RetrofitMgr and reports the outcome through a view
 * callback, usually with a toast on failure. Request subscriptions go to addDisposable from
 * BasePresenter, while the resend-countdown subscription is kept in its own field. A successful
 * getVerifyCode starts that countdown, and stopTimer is the only place that cancels it early.
 */
package com.jalvetec.business.mine.account

import com.android.business.R
import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class RegisterPresenter(val view: RegisterContract.RegisterView) : BasePresenter(), RegisterContract.Presenter {


    /**
     * Holds only the countdown subscription from startTimer; each request method uses a local
     * variable of the same name and hands it to addDisposable instead.
     */
    private var disposable: Disposable? = null
    private var mTimerObservable: Observable<Int>? = null //计时器来源
    /**
     * Sends the account and code the view currently holds. A response code of 200 reports true;
     * any other code or a transport error reports false.
     */
    override fun checkVerifyCode() {
        val verifyCode = view.getVerifyCode()
        val account = view.getAccount()
        view.showLoading()
        val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                .verifyCode(account, verifyCode)
                .schedule()
                .subscribe({
                    view.hideLoadingDialog()
                    if (it.code == 200) {
                        view.checkVerifyCodeRes(true)
                    } else {
                        // A null or empty server message becomes an empty toast rather than a null
                        // argument.
                        ToastUtils.show(if (it.msg.isNullOrEmpty()) "" else it.msg!!)
                        view.checkVerifyCodeRes(false)
                    }
                }, {
                    view.hideLoadingDialog()
                    ToastUtils.show(it.localizedMessage)
                    view.checkVerifyCodeRes(false)
                })
        addDisposable(disposable)
    }

    /**
     * Both checks run before any request. The account must pass the email format check and the
     * password must be non-empty; otherwise the view gets onRegisterRes(false) and nothing is
     * sent.
     */
    override fun register() {
        val account = view.getAccount()
        val pwd = view.getPassword()
        if (!FormatValidationTools.isEmail(account)) {
            ToastUtils.show(R.string.register_account_empty)
            view.onRegisterRes(false)
            return
        }
        if (FormatValidationTools.isEmpty(pwd)) {
            ToastUtils.show(R.string.register_pwd_empty)
            view.onRegisterRes(false)
            return
        }
        view.showLoading()
        // The view's channel name is sent alongside the credentials.
        val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                .register(account, pwd, view.getChannelName())
                .schedule()
                .subscribe({
                    view.hideLoadingDialog()
                    if (it.code == 200) {
                        view.onRegisterRes(true)
                    } else {
                        toastS(it.msg!!)
                        view.onRegisterRes(false)
                    }
                }, {
                    view.hideLoadingDialog()
                    ToastUtils.show(it.localizedMessage)
                    view.onRegisterRes(false)
                })
        addDisposable(disposable)
    }

    /**
     * Uses the same checks as register, so a bad email or empty password is reported through
     * onRegisterRes, while the request outcome is reported through onResetPasswdRes.
     */
    override fun resetPasswd() {
        val account = view.getAccount()
        val pwd = view.getPassword()
        if (!FormatValidationTools.isEmail(account)) {
            ToastUtils.show(R.string.register_account_empty)
            view.onRegisterRes(false)
            return
        }
        if (FormatValidationTools.isEmpty(pwd)) {
            ToastUtils.show(R.string.register_pwd_empty)
            view.onRegisterRes(false)
            return
        }
        view.showLoading()
        val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
        // Request body for resetOrRevisePasswd, with the action fixed to "find" and the new
        // password sent under the "psw" key.
        val params = hashMapOf(
                Pair("action", "find"),
                Pair("email", account),
                Pair("psw", pwd)
        )
        val disposable =
                api.resetOrRevisePasswd(params)
                        .schedule()
                        .subscribe({
                            view.hideLoadingDialog()
                            if (it.code == 200) {
                                view.onResetPasswdRes(true)
                            } else {
                                toastS(it.msg!!)
                                view.onResetPasswdRes(false)
                            }
                        }, {
                            view.hideLoadingDialog()
                            ToastUtils.show(it.localizedMessage)
                            view.onResetPasswdRes(false)
                        })
        addDisposable(disposable)
    }

    /**
     * Third-party sign-in. HandlerLoginParams turns the platform's data map into request params,
     * the channel name is added under "source", and the request goes through the Jalvetec Retrofit
     * instance rather than the common one.
     */
    override fun login(data: Map<String, String>, platfromName: String) {
        view.showLoading()
        // Runs before the request is sent, so it happens even when the login then fails.
        AccountUtils.clearAccountInfo()
        val api = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
        val params = HandlerLoginParams.getLoginParams(data, platfromName)
        params["source"] = view.getChannelName()
        val disposable = api.thirdLogin(params).compose(provideTransformer<ThirdLoginData>(false))
                .subscribe({
                    // The user id is saved through AccountUtils first. The response is then mapped
                    // to a UserEntity and stored by AccountMgr, and only after that is the view
                    // told of success.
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

    /**
     * An empty account shows a toast and returns without touching the loading indicator or calling
     * checkAccountRes.
     */
    override fun checkAccountExists() {
        val account = view.getAccount()
        if (FormatValidationTools.isEmpty(account)) {
            ToastUtils.show(R.string.register_account_empty)
            return
        }
        view.showLoading()
        val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                .accountChecker(account)
                .schedule()
                .subscribe({
                    view.closeLoading()
                    // Only response code 2001 reports true; any other code, 200 included, reports
                    // false. On a transport error checkAccountRes is not called at all, so the
                    // view only sees the loading indicator close and a toast.
                    if (it.code == 2001) {
                        view.checkAccountRes(true)
                    } else {
                        view.checkAccountRes(false)
                    }
                }, {
                    view.closeLoading()
                    ToastUtils.show(it.localizedMessage)
                })
        addDisposable(disposable)
    }

    /**
     * Account and password login. It carries no override, so it is not a member of
     * RegisterContract.Presenter and callers reach it on the concrete class. Unlike register, the
     * account only has to be non-empty, not a valid email.
     */
    fun login() {
        val account = view.getAccount()
        val pwd = view.getPassword()
        if (FormatValidationTools.isEmpty(account)) {
            ToastUtils.show(R.string.account_not_be_null)
            return
        }
        if (FormatValidationTools.isEmpty(pwd)) {
            ToastUtils.show(R.string.pwd_not_be_null)
            return
        }
        view.showLoading()
        AccountUtils.clearAccountInfo()
        val disposable = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
                .login(account, pwd)
                .compose(provideTransformer<UserEntity>(false))
                .subscribe({
                    AccountUtils.saveUserId(it.id)
                    // Here the response is already a UserEntity, so it is saved as received.
                    AccountMgr.saveAccountInfo(it)
                    view.loginSuccess()
                }, {
                    view.loginFailure()
                    ToastUtils.show(it.localizedMessage)
                })
        addDisposable(disposable)
    }

    /**
     * The account is sent without local validation. Only a successful send starts the 60-second
     * countdown; a failure reports false and starts none.
     */
    override fun getVerifyCode() {
        view.showLoading()
        val account = view.getAccount()
        val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                .sendVerifyCode(email = account)
                .schedule()
                .subscribe({
                    view.closeLoading()
                    ToastUtils.show(R.string.register_verify_code_send_success)
                    view.getVerifyCodeRes(true)
                    startTimer(60)
                }, {
                    view.closeLoading()
                    ToastUtils.show(it.localizedMessage)
                    view.getVerifyCodeRes(false)
                })
        addDisposable(disposable)
    }


    /**
     * With count 60, interval(0, ...) emits 0 at once and then 1 to 59 a second apart.
     * updateCodeBtnTimer therefore sees 0 through 59, and the button is re-enabled on completion
     * about 59 seconds after the start.
     */
    private fun startTimer(count: Int) {
        // emits the elapsed seconds, one per second, count times
        mTimerObservable = Observable.interval(0, 1, TimeUnit.SECONDS).map { it.toInt() }.take(count.toLong())
        // The subscription is stored in the disposable field rather than passed to addDisposable,
        // so only stopTimer cancels it. When it is cancelled before completion,
        // enableCodeBtn(true) is never called.
        disposable = mTimerObservable?.subscribeOn(AndroidSchedulers.mainThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.doOnSubscribe { view.enableCodeBtn(false) }
            ?.subscribe({
                view.updateCodeBtnTimer(count,it)
            }, {
                it.printStackTrace()
            }, {
                view.enableCodeBtn(true)
            })
    }

    /**
     * Does nothing when no countdown is stored or it is already disposed; otherwise it disposes it
     * and clears the field.
     */
    fun stopTimer() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
            disposable = null
        }
    }

}
