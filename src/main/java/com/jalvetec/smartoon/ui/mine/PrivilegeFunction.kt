/*
 * Tracks per-user privilege tasks and a privilege-time counter, stored through SPUtils under keys
 * prefixed with the current user id. Each task is granted only once: savePrivilegeKeyDate sets the
 * task's done flag and adds the key's maxDay to the counter, and computeTotalShareTime removes one
 * per call, stopping at zero. For the rating task, setClickScoreTime records the click time, and
 * saveUserMarketScore later grants the task only if sIsClickScore is set and enough time has
 * passed.
 */
package com.jalvetec.smartoon.ui.mine

import android.text.TextUtils
import android.util.Log
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.orhanobut.logger.Logger

/**
 * 特权相关功能
 * 1、5星好评
 * 2、分享作品
 * 3、分享APP
 */

private const val USER_DO_SCORE_TIME = "user_do_score_time"

/**
 * 记录当前用户已获得的总特权时间
 */
private const val USER_TOTAL_TIME = "user_total_time"

const val PRIVILEGE_TAG = "privilege"

var sIsClickScore = false

var sIsClickShareWorks = false

/**
 * 完成了某项任务
 */
fun isDoTaskGiveScore() = isDoTask(PrivilegeKey.MARKET_SCORE)

fun isDoTask(key: PrivilegeKey): Boolean {
    return SPUtils.getBoolean(getUserKey(key.name), false)
}

/**
 * 设置用户执行了5星好评的时间
 */
fun setClickScoreTime() {
    SPUtils.putLong(getUserKey(USER_DO_SCORE_TIME), System.currentTimeMillis())
}

/**
 * 用户点击5星10S之后再返回才能领取到奖励
 * @return 是否是好评时间超过10S
 */
fun isScoreTimeEnough(): Boolean {
    val lastTime = SPUtils.getLong(getUserKey(USER_DO_SCORE_TIME), 0L)
    // With no stored time, the default 0L makes this check pass.
    return System.currentTimeMillis() - lastTime >= FkConstants.SECOND_1 * 10
}


private fun getUserKey(key: String): String {
    return TextUtils.concat(AccountUtils.userId.toString(), key).toString()
}

/**
 * 获得累计分享时长
 */
fun getTotalShareTime(): Int {
    val i = SPUtils.getInt(getUserKey(USER_TOTAL_TIME), 0)
    return if (i < 0) 0 else i
}

/**
 * 计算累计的时间
 */
fun computeTotalShareTime() {
    val totalShareTime = getTotalShareTime()
    if (totalShareTime != 0) {
        SPUtils.putInt(getUserKey(USER_TOTAL_TIME), totalShareTime - 1)
    }
}

fun saveUserMarketScore() {
    Log.d(PRIVILEGE_TAG, "trySaveMarketScore sIsClickScore : $sIsClickScore")
    Log.d(PRIVILEGE_TAG, "isDoTaskGiveScore : ${!isDoTaskGiveScore()}")
    Log.d(PRIVILEGE_TAG, "isScoreTimeEnough : ${isScoreTimeEnough()}")
    if (sIsClickScore && !isDoTaskGiveScore() && isScoreTimeEnough()) {
        //尝试保存特权
        Logger.t(PRIVILEGE_TAG).d("saveUserMarketScore : ")
        savePrivilegeKeyDate(PrivilegeKey.MARKET_SCORE)
    }
    // The flag is cleared even when nothing is granted, so each grant needs a new click.
    sIsClickScore = false
}

fun savePrivilegeKeyDate(key: PrivilegeKey) {
    if (isDoTask(key)) return
    SPUtils.putBoolean(getUserKey(key.name), true)
    val totalShareTime = getTotalShareTime()
    // For example, a counter of 2 plus MARKET_SCORE's maxDay of 3 stores 5.
    val nowTime = totalShareTime + key.maxDay
    SPUtils.putInt(getUserKey(USER_TOTAL_TIME), nowTime)
}
