/*
 * Extends the base pay view with one callback that delivers the coin price list.
 */
package com.jalvetec.business.pay

import com.jalvetec.laihuabase.pay.entity.CoinEntity

interface RechargeContract {
    interface IRechargeView : BasePayContract.IBasePayView {
        /** Null when the list could not be loaded. */
        fun showPriceList(datas: ArrayList<CoinEntity>?)
    }
}
