/*
 * Wraps one trade number string, with data-class equality, copy and toString.
 */
package com.jalvetec.laihuabase.pay.entity

data class GooglePayBean(
        val tradeNo:String
)
