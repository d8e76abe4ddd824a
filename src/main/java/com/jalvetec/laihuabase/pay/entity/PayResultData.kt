/*
 * Carries status and platform codes, an empty-default prepayid and optional Billing Purchase.
 */
package com.jalvetec.laihuabase.pay.entity

import com.android.billingclient.api.Purchase

data class PayResultData(val status:Int, val platform:Int, val prepayid:String = "", val purchase: Purchase? = null)
