/*
 * Loads the coin recharge price list for the recharge screen, showing a loading dialog while the
 * request runs; payment itself comes from the inherited Google flow.
 */
package com.jalvetec.business.pay

import android.app.Activity

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.functions.Consumer

class RechargePresenter(val v: RechargeContract.IRechargeView, val a: Activity): BasePayPresenter(a, v) {

    fun loadPriceList(){
        v.showLoadingDialog()
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
            .getCoinList()
            .schedule()
            .subscribe(Consumer {res ->
                v.hideLoadingDialog()
                // The dialog is hidden in both outcomes; an unsuccessful response or a request
                // error gives the view null instead of a list.
                if (res.isSuccess()){
                    v.showPriceList(res.data)
                } else{
                    v.showPriceList(null)
                }
            }, Consumer {
                v.hideLoadingDialog()
                v.showPriceList(null)
                it.printStackTrace()
            })
    }
}
