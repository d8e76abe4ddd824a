/*
 * Defines the purchase view contract: the base pay view plus a callback that shows the price list.
 */
package com.jalvetec.business.vip

import com.jalvetec.business.pay.BasePayContract
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity

interface VIPContract {

    interface IPruchaseView : BasePayContract.IBasePayView {
        fun showPriceList(datas: ArrayList<VIPLevelEntity>?)
    }
}
