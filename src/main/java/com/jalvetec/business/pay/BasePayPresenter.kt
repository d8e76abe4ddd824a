/*
 * Runs a Google Play purchase for a subclass and verifies it with the server. payWithGoogle stores
 * the trade number, then gives the SKU to PayHelper with two callbacks. One maps the result status
 * to the view. The other sends each purchase to the server for checking, then calls
 * consumePurchase. The stored trade number is shared with refreshOrderStatus, which asks the
 * server whether that order is paid. Calling refreshOrderStatus before payWithGoogle queries with
 * an empty trade number.
 */
package com.jalvetec.business.pay

import android.app.Activity

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.pay.PayHelper
import com.jalvetec.laihuabase.utils.schedule
import com.orhanobut.logger.Logger

import io.reactivex.functions.Consumer

abstract class BasePayPresenter(private val activity: Activity,
                                private val view: BasePayContract.IBasePayView): BasePresenter() {

    private val mPayHelper: PayHelper  = PayHelper(activity)
    /**
     * Trade number of the latest payWithGoogle call; it is empty until then and is overwritten by
     * each later call.
     */
    private var mTradeNo = ""

    protected fun payWithGoogle(skuId: String, tradeNo: String){
        mTradeNo = tradeNo
        mPayHelper.payWithGooglePay(skuId,
                {result, errCode ->
                    val status = result.status
                    // Cancel and failure both go to onPayFailure; a status outside these four
                    // makes no view call.
                    if (status == ValueOf.Pay.PAY_STATUS_SUCCESS){
                        view.onPaySuccess()
                    } else if (status == ValueOf.Pay.PAY_STATUS_CANCEL || status == ValueOf.Pay.PAY_STATUS_FALIURE){
                        view.onPayFailure(errCode)
                    }else if (status == ValueOf.Pay.PAY_STATUS_PENDING){
                        view.onPayPending()
                    }
                },
                {
                    // Saves the trade number under a key built from the Play order id, linking the
                    // two locally before the server check runs.
                    purchase -> SPUtils.putString("purchase-${purchase.orderId}", mTradeNo)
                    // The server check sends the purchase's original JSON and signature with the
                    // stored trade number. Only a 200 code passes the purchase itself to
                    // consumePurchase; any other code or a request error passes null.
                    RetrofitMgr.commonRetrofit
                             .create(JalveTecApi.PayApi::class.java)
                             .checkGooglePlayFinish(purchase.originalJson, mTradeNo, purchase.signature)
                             .schedule()
                             .subscribe(Consumer { res ->
                                 if (res.code == 200){
                                     mPayHelper.consumePurchase(purchase)
                                 } else{
                                     // Shows the server's message as a toast only when it is not
                                     // null.
                                     res.msg?.let { toastS(it) }
                                     mPayHelper.consumePurchase(null)
                                 }
                             },
                             Consumer {
                                 it.printStackTrace()
                                 mPayHelper.consumePurchase(null)
                             })
                })
    }

    /**
     * Reports true only for a 200 response code; other codes and request errors are logged and
     * report false.
     */
    private fun checkOrderStatus(orderId: String, callback: (Boolean) -> Unit){
            RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
                    .checkPayFinished(orderId)
                    .schedule()
                    .subscribe(Consumer {
                        if (it.code == 200){
                            callback(true)
                        } else{
                            callback(false)
                            Logger.t(TAG).d("支付失败:${it.code}")
                        }
                    }, Consumer {
                        Logger.t(TAG).d("支付失败:${it.localizedMessage}")
                        callback(false)
                    })
    }

    fun refreshOrderStatus(callback: (Boolean) -> Unit){
        checkOrderStatus(mTradeNo, callback)
    }
}
