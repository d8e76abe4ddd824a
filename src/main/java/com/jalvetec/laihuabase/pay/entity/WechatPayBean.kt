/*
 * Seven read-only strings for one WeChat payment; timestamp stays text.
 */
package com.jalvetec.laihuabase.pay.entity

/**
 * tradeNo sits between timestamp and noncestr, so positional arguments must follow this order.
 */
data class WechatPayBean(
        val appid: String,
                         val partnerid: String,//微信支付商家号
                         val prepayid: String,//预支付订单编号
                         val timestamp: String,//时间戳
                         val tradeNo:String,
                         val noncestr: String,//随机字符串
             val sign: String//签名加密串
)
