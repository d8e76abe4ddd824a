/*
 * Holds order info, price, integer pay type and trade number, all read-only.
 */
package com.jalvetec.laihuabase.pay.entity

data class AlipayBean(
        val info:String,
        val price: String,
        val payType: Int,
        val tradeNo:String
)
