/*
 * Pays for a lesson with coins, on top of the payment flow inherited from BasePayPresenter, and
 * reports the outcome to the view.
 */
package com.jalvetec.business.college

import android.app.Activity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.pay.BasePayPresenter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule

class LessonsPresenter(val v: LessonsContract.ILessonsView, val a: Activity): BasePayPresenter(a, v) {

    fun coinPay(lessonId: String) {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
                .payLessonsWithCoin(lessonId)
                .schedule()
                .callBack({
                    // A non-success response and a request error both report PAY_ERR_PAY_FAILURE,
                    // so the view cannot tell them apart.
                    if (it.isSuccess()) {
                        v.onPaySuccess()
                    } else {
                        v.onPayFailure(ValueOf.Pay.PAY_ERR_PAY_FAILURE)
                    }
                }, {
                    v.onPayFailure(ValueOf.Pay.PAY_ERR_PAY_FAILURE)
                    it.printStackTrace()
                })
    }


}
