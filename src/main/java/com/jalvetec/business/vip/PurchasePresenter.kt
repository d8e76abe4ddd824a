/*
 * Runs the VIP purchase screen: it loads the price list, pays with coins or through Google Play,
 * and refreshes the user session after a purchase. Each request is built from RetrofitMgr,
 * scheduled with schedule(), and answered through callBack() with a success and an error branch.
 * Results go to the view, whose onPaySuccess and onPayFailure come from the base pay contract. A
 * Google payment first stores the VIP id under a key made from the SKU, then asks the server for
 * an order, and then hands its trade number to payWithGoogle.
 */
package com.jalvetec.business.vip

import android.app.Activity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.pay.BasePayPresenter
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule

class PurchasePresenter(val v: VIPContract.IPruchaseView, val a: Activity) : BasePayPresenter(
    a,
    v
) {

    fun loadPriceList() {
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.PayApi::class.java)
                .getVipList()
                .schedule()
                .callBack({ res ->
                    // only non-continuous (one-off) VIP levels are listed
                    val list = res.filter {
                        !it.isContinuous()
                    }
                    v.showPriceList(ArrayList(list))
                }, {
                    // A null list tells the view the load failed, which it can tell apart from an
                    // empty filtered list.
                    v.showPriceList(null)
                    it.printStackTrace()
                })
    }

    fun coinPay(goodsId: String, month: String) {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
                .payVIPWithCoin(month, goodsId)
                .schedule()
                .callBack({
                    if (it.isSuccess()){
                        v.onPaySuccess()
                    } else {
                        // The server answered but did not report success, so this is a payment
                        // failure and not an order failure.
                        v.onPayFailure(ValueOf.Pay.PAY_ERR_PAY_FAILURE)
                    }
                }, {
                    // A network or parsing error uses the order-failure code, the same one
                    // googlePay uses for its order step.
                    v.onPayFailure(ValueOf.Pay.PAY_ERR_GET_ORDER_FAILURE)
                    it.printStackTrace()
                })
    }

    fun googlePay(skuId: String, vipId: String) {
        // Saved before the order request under "skuId" plus the SKU, so the VIP id can be found
        // from the SKU later; it stays saved even if the order request fails.
        SPUtils.putString("skuId$skuId", vipId)
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.PayApi::class.java)
            .getVIPGPOrderInfo(vipId)
            .schedule()
            .callBack({
                // The server's trade number for this order goes to payWithGoogle in
                // BasePayPresenter.
                payWithGoogle(skuId, it.tradeNo)
            }, {
                v.onPayFailure(ValueOf.Pay.PAY_ERR_GET_ORDER_FAILURE)
                it.printStackTrace()
            })
    }

    /**
     * Saves the refreshed account, so the new VIP level and expiry show; callback receives true on
     * a successful session refresh and false on any error; the error itself is dropped.
     */
    fun refreshUserSession(callback: (Boolean) -> Unit) {
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.MineApi::class.java)
                .flashSession()
                .schedule()
                .callBack({
                    AccountMgr.saveAccountInfo(it)
                    callback(true)
                }, { callback(false) })
    }
}
