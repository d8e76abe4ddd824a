/*
 * Declares the callbacks through which a payment screen learns payment outcomes and failed
 * order-status checks.
 */
package com.jalvetec.business.pay

import com.jalvetec.laihuabase.mvp.IBaseView

interface BasePayContract {

    interface IBasePayView: IBaseView{
        fun onPaySuccess()
        fun onPayFailure(errStr: String)
        fun onPayPending()
        fun onCheckStatusFailure()
    }
}
