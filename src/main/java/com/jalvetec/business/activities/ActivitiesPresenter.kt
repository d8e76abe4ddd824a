/*
 * Drives a sign-up form. It requests an SMS verification code for the phone the view supplies,
 * then runs a countdown on the code button after a successful send, and it posts the form fields
 * to the server. Results return through view callbacks. Network subscriptions go to the base
 * presenter through addDisposable, while the countdown is kept in its own field so stopTimer can
 * end it.
 */
package com.jalvetec.business.activities

import com.android.business.R
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class ActivitiesPresenter(val view: ActivitiesContract.IActivitiesView): BasePresenter(){

    private var mTimerObservable: Observable<Int>? = null
    /**
     * Countdown subscription, held apart from addDisposable so that stopTimer can cancel it on its
     * own.
     */
    private var disposable: Disposable?= null

    fun getVerifyCode() {
        view.showLoadingDialog()
        val userInfo = view.getUserInfo()
        val dis = RetrofitMgr.commonRetrofit.create(JalveTecApi.UserApi::class.java)
                .sendVerifyCode(userInfo.phone)
                .schedule()
                .subscribe({ result ->
                    view.hideLoadingDialog()
                    // Only business code 200 counts as sent, and it starts a 60-second lockout on
                    // the code button.
                    if (result.code == 200) {
                        ToastUtils.show(R.string.register_verify_code_send_success)
                        view.getVerifyCodeRes(true)
                        startTimer(60)
                    } else {
                        // The server message is shown only when one was sent; the view is told
                        // false either way.
                        result.msg?.let { toastS(it) }
                        view.getVerifyCodeRes(false)
                    }
                }, { throwable ->
                    view.hideLoadingDialog()
                    ToastUtils.show(throwable.localizedMessage)
                    view.getVerifyCodeRes(false)
                })
        addDisposable(dis)
    }

    fun publishInfoToServer() {
        val userInfo = view.getUserInfo()
        val userCompleteInfoDisposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.ActivitiesApi::class.java)
                .publishInfo(userInfo.id, userInfo.name, userInfo.phone, userInfo.job, userInfo.company, userInfo.code)
                .schedule()
                .subscribe({ resultData ->
                    val res = resultData.body()
                    // A null body ends here without any view callback.
                    res?.let {
                        if (it.code == 200) {
                            view.publishInfoCallback(true)
                        } else {
                            toastS(res.msg!!)
                            view.publishInfoCallback(false)
                        }
                    }
                }, { throwable ->
                    view.publishInfoCallback(false)
                    ToastUtils.show(getS(R.string.activity_signup_failure))
                    throwable.printStackTrace()
                })
        addDisposable(userCompleteInfoDisposable)
    }


    private fun startTimer(second: Int) {
        // With second = 60, interval emits 0 to 59 starting at time zero, map turns these into 60
        // down to 1, and take(60) completes after the 60th tick, about 59 seconds in.
        mTimerObservable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map { aLong -> (second - aLong).toInt() }
                .take(second.toLong())

        disposable = mTimerObservable?.subscribeOn(AndroidSchedulers.mainThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe { view.enableCodeBtn(false) }
                ?.subscribe({
                    view.updateCodeBtnTimer(second, it)
                }, {
                    it.printStackTrace()
                }, {
                    // The button is re-enabled only on normal completion; disposing through
                    // stopTimer skips this callback.
                    view.enableCodeBtn(true)
                })
    }

    fun stopTimer(){
        if (disposable != null && !disposable!!.isDisposed){
            disposable?.dispose()
            disposable = null
        }
    }
}
