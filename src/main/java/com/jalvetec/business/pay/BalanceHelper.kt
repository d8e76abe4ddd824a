/*
 * Caches the user's coin balance from the pay API and answers whether a price can be paid from it.
 * refreshBalance overwrites the cache asynchronously and passes the new value to its callback.
 * isEnough reads only the cache, so it reflects the last completed refresh, or 0 before any. A
 * failed load stores the sentinel errorBalance, which isEnough always treats as not enough.
 */
package com.jalvetec.business.pay

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.schedule

import io.reactivex.functions.Consumer

class BalanceHelper {
    companion object {
        // Sentinel balance used when the balance could not be loaded
        val errorBalance = Float.MIN_VALUE
        val displayErrorBalance = "--.--"
    }

    private var mBalance = 0f

    fun refreshBalance(callback: ((Float) -> Unit) = {}){
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java).getCoinBalance()
            .schedule()
            .subscribe(Consumer {
                mBalance = if (it.isSuccess()){
                    it.data.coin.toFloat()
                } else{
                    errorBalance
                }
                callback(mBalance)
            }, Consumer {
                it.printStackTrace()
                mBalance = errorBalance
                callback(mBalance)
            })
    }

    val balance: Float
        get() = mBalance

    fun isEnough(price: String?):Boolean{
        if (FormatValidationTools.isEmpty(price)){
            return false
        }
        return isEnough(price!!.toFloat())
    }

    fun isEnough(price: Float): Boolean {
        // Float.MIN_VALUE is the smallest positive float, not a negative number, so the <= 0 check
        // below would not catch the sentinel.
        if (mBalance == errorBalance){
            return false
        }
        if (mBalance <= 0){
            return false
        }
        return mBalance >= price
    }
}
