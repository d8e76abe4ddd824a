/*
 * Holds the values of one login result as read-only properties. As a plain class rather than a
 * data class, it gets no generated equals, hashCode, toString or copy.
 */
package com.jalvetec.business.data

/**
 * levelType has a default, but appStartDay and appEndDay after it do not, so leaving out levelType
 * needs named arguments.
 */
class ThirdLoginData(
    val id: Long,
    val acc: String,
    val phone: String,
    val type: Int,
    val level: Int,
    val startDay: Int,
    val endDay: Int,
    val transformRemain: Int,
    val userClass: Int,
    val mailAddr: String,
    val nickname: String,
    val sex: Int,
    val headImgUrl: String,
    val money: String,
    val age: Int,
    val birth: String,
    val userType: Int,
    val sign: String,
    val qqId: String,
    val weiboId: String,
    val wechatId: Int,
    val qqUserInfo: Any,
    val weiboUserInfo: Any,
    val wechatUserInfo: String,
    val pro: Any,
    val transformRemains: Int,
    val loginType: String,
    val levelType: Int = 0,
    val appStartDay: Int ,
    val appEndDay :Int,
    //无水印编辑剩余次数
    val nonWatermarkRemain :Int = 0
)
