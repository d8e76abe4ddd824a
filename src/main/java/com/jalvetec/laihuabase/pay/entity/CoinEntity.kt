package com.jalvetec.laihuabase.pay.entity

/**
 * 充值的一档：price 为价格
 */
data class CoinEntity(val id: String, val title: String, val price: String, var isSelect: Boolean = false)
