/*
 * Drives a forgot-password screen and a phone-binding flow, where each action reads input from the
 * view, calls the user API and reports back through view callbacks. Network subscriptions are
 * handed to BasePresenter through addDisposable, while the SMS countdown is kept in its own field
 * and ends only by finishing or through stopTimer. A successful SMS send starts a 60-second
 * countdown that disables the code button and updates its label. Password reset chains two
 * requests: the code is verified first, and only a 200 reply leads to the password change.
 */
package com.jalvetec.business.mine.account

import com.android.business.R
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class ForgetPwdPresenter(val view: ForgetPwdContract.ForgetPwdView) : BasePresenter(), ForgetPwdContract.Presenter {

    /**
     * Holds only the countdown subscription from startTimer; it is not registered with
     * addDisposable, so stopTimer is what cancels it early.
     */
    private var disposable: Disposable? = null
    /**
     * Countdown stream built by startTimer, replaced on each call.
     */
    private var mTimerObservable: Observable<Int>? = null

    /**
     * Only reply code 2001 reports true; every other code, 200 included, reports false, and a
     * request error shows its message instead of calling checkAccountRes.
     */
    override fun checkPhoneBinded() {
        view.showLoadingDialog("加载中")
        val account = view.getAccount()
        val checkAccount =
                RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                        .accountChecker(account).schedule()
                        .subscribe({
                            view.hideLoadingDialog()
                            if (it.code == 2001) {
                                //手机号已绑定
                                view.checkAccountRes(true)
                            } else {
                                //手机号未绑定
                                view.checkAccountRes(false)
                            }
                        }, {
                            view.hideLoadingDialog()
                            ToastUtils.show(it.localizedMessage)
                        })
        addDisposable(checkAccount)
    }

    /**
     * Input is checked in a fixed order (password empty, password under 6 characters, code empty),
     * and the first failure returns before any dialog or request; for example, a 5-character
     * password shows the too-short message. Only then is the bind request sent with the action
     * "bind".
     */
    override fun bindPhone() {
        val account = view.getAccount()
        val password = view.getPassword()
        val verifyCode = view.getVerifyCode()
        if (FormatValidationTools.isEmpty(password)) {
            ToastUtils.show(R.string.register_pwd_empty)
            view.onResetPwdRes(false)
            return
        }

        if (password.length < 6) {
            ToastUtils.show(R.string.password_too_short)
            view.onResetPwdRes(false)
            return
        }

        if (FormatValidationTools.isEmpty(verifyCode)) {
            ToastUtils.show(R.string.register_verify_code_empty)
            view.onResetPwdRes(false)
            return
        }
        view.showLoadingDialog("加载中")
        val checkAccount =
                RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                        .bindOrUnbindPhone("bind", account, verifyCode, password).schedule()
                        .subscribe({
                                       view.hideLoadingDialog()
                                       if(it.isSuccess()) {
                                           view.onBindPhoneRes(true)
                                       } else {
                                           view.onBindPhoneRes(false)
                                           // A null server message becomes an empty toast.
                                           ToastUtils.show(it.msg?: "")
                                       }
                                   }, {
                                       // A request error only closes the dialog and does not call
                                       // onBindPhoneRes.
                                       view.hideLoadingDialog()
                                   })
        addDisposable(checkAccount)
    }

    /**
     * Only reply code 200 starts the 60-second countdown and shows the sent message; any other
     * code just closes the dialog.
     */
    override fun getVerifyCode() {
        view.showLoadingDialog("加载中")
        val account = view.getAccount()
        val getOrResetPasswd = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
                .sendSmsCode(account).schedule()
                .subscribe({
                    view.hideLoadingDialog()
                    if (it.code == 200) {
                        startTimer(60)
                        ToastUtils.show(R.string.register_verify_code_send_success)
                    }
                }, {
                    view.hideLoadingDialog()
                    ToastUtils.show(it.localizedMessage)
                })
        addDisposable(getOrResetPasswd)
    }

    /**
     * Uses the same three checks as bindPhone, then runs two requests in sequence under one
     * loading dialog: the code is verified, and only on code 200 is the password changed with the
     * action "find" and a null third argument.
     */
    override fun resetPassword() {
        val account = view.getAccount()
        val password = view.getPassword()
        val verifyCode = view.getVerifyCode()
        if (FormatValidationTools.isEmpty(password)) {
            ToastUtils.show(R.string.register_pwd_empty)
            view.onResetPwdRes(false)
            return
        }

        if (password.length < 6) {
            ToastUtils.show(R.string.password_too_short)
            view.onResetPwdRes(false)
            return
        }

        if (FormatValidationTools.isEmpty(verifyCode)) {
            ToastUtils.show(R.string.register_verify_code_empty)
            view.onResetPwdRes(false)
            return
        }
        view.showLoadingDialog("加载中")

        val userApi = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
        val resetPassword =
            userApi.verifySmsCode(account, verifyCode)
                .schedule().subscribe({
                                   if (it.code == 200) {
                                       // The dialog opened before verification stays up until this
                                       // second request answers, so each of its branches closes
                                       // it.
                                       userApi.editOrFindPassword("find", account, null, password)
                                           .schedule().subscribe({
                                                               view.hideLoadingDialog()
                                                               if (it.code == 200) {
                                                                   view.onResetPwdRes(true)
                                                               } else {
                                                                   ToastUtils.show(it.msg ?: "")
                                                                   view.onResetPwdRes(false)
                                                               }
                                                           }, {
                                                               view.hideLoadingDialog()
                                                               ToastUtils.show(it.localizedMessage)
                                                           })
                                   } else {
                                       // A rejected code ends the flow here, so this path hides
                                       // the dialog from the first request.
                                       view.hideLoadingDialog()
                                       view.onResetPwdRes(false)
                                       ToastUtils.show(it.msg ?: "")
                                   }
                               }, {
                                   view.hideLoadingDialog()
                                   view.onResetPwdRes(false)
                                   ToastUtils.show(it.localizedMessage)
                               })


        addDisposable(resetPassword)
    }

    /**
     * Interval emits 0, 1, 2 … at once and then every second, map turns each value into count -
     * it, and take keeps count values; for 60 the view gets 60 down to 1 over 59 seconds, then the
     * stream completes.
     */
    private fun startTimer(count: Int) {

        mTimerObservable = Observable.interval(0, 1, TimeUnit.SECONDS).map {
            count - it.toInt()
        }.take(count.toLong())
        disposable = mTimerObservable?.subscribeOn(AndroidSchedulers.mainThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe {
                    // The button is disabled as soon as the subscription starts, before the first
                    // tick arrives.
                    view.enableCodeBtn(false)
                }?.subscribe({
                                 view.updateCodeBtnTimer(count, it)
                             }, {}, {
                                 // Completion re-enables the button; if stopTimer disposes the
                                 // stream first, this block does not run.
                                 view.enableCodeBtn(true)
                             })
    }

    /**
     * Does nothing when no countdown was started or the subscription is already disposed, for
     * example after the countdown has finished.
     */
    fun stopTimer() {
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
    }
}
