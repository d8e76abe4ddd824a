package com.jalvetec.laihuabase.pay.entity

/**
 * 钱包的一条消费或充值记录：total 为金额，payType 为支付方式
 */
data class WalletHistoryEntity(
    val goodsBody: String,
    val tradeNo: String,
    val total: String,
    val payType: Int,
    val simpleTime: String,
    val fullTime: String
)
