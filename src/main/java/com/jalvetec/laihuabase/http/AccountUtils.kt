/*
 * Holds the signed-in user's cookie pairs and id in memory and mirrors them into SPUtils
 * preferences. init reloads both and should run first; the save methods write only when the value
 * changed. clearAccountInfo wipes memory and preferences, and hasLogined needs an EGG_SESS cookie
 * plus a non-zero id.
 */
package com.jalvetec.laihuabase.http

import android.text.TextUtils
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.orhanobut.logger.Logger

object AccountUtils{
    private val KEY_COOKIE = "key_cookie"
    private var cookie = HashMap<String, String>()
    private const val TAG = "AccountUtils"

    private const val KEY_USER_ID = "key_user_id"
    var userId = 0L
        private set

    fun init() {
        cookie = getCookieMap(SPUtils.getString(KEY_COOKIE, FkConstants.EMPTY))
        userId = SPUtils.getLong(KEY_USER_ID, 0L)
    }

    fun getCookieString(): String {
        val cookieBuffer = StringBuffer()
        cookie.forEach { (key, value) ->
            cookieBuffer.append("$key=$value;")
        }
        val cookieStr = cookieBuffer.toString()
        // Each pair is written with a trailing ";", so the last one is cut off: {a=1, b=2} gives
        // "a=1;b=2", in HashMap iteration order.
        return if (cookieStr.endsWith(";")) {
            cookieStr.substring(0, cookieStr.length - 1)
        } else {
           cookieStr
        }
    }

    /**
     * Parsed pairs are written into the existing cookie map, which is then returned, so keys
     * absent from cookieStr keep their old values; pieces without "=" are skipped.
     */
    private fun getCookieMap(cookieStr: String): HashMap<String, String> {
        for (c in cookieStr.split(";")){
            val index = c.indexOf("=")
            if (index != -1){
                cookie[c.substring(0, index).trim()] = c.substring(index + 1, c.length).trim()
            }
        }
        return cookie
    }

    fun saveCookie(ck: String) {
        if (TextUtils.equals(ck, getCookieString())) {
            return
        }
        cookie = getCookieMap(ck)
        SPUtils.putString(KEY_COOKIE, getCookieString())
    }

    fun saveUserId(userId: Long) {
        if (userId == AccountUtils.userId) {
            return
        }
        AccountUtils.userId = userId
        SPUtils.putLong(KEY_USER_ID, userId)
    }

    /**
     * 是否已经登录了
     */
    fun hasLogined(): Boolean {
        Logger.t(TAG).d("getCookie => %s userID =>%d", getCookieString(), userId)
        var eggSess: String? = ""
        if (cookie.contains("EGG_SESS")) eggSess = cookie["EGG_SESS"]
        // The user counts as logged in only when the EGG_SESS value passes the non-blank check and
        // userId is non-zero.
        return !LhStringUtils.isBlank(eggSess) && userId != 0L
    }

    fun clearAccountInfo() {
        Injection.appInject.notifyMineVideoUpdate()
        cookie.clear()
        userId = 0L
        SPUtils.remove(KEY_COOKIE)
        SPUtils.remove(KEY_USER_ID)
    }

    fun getCookieMap2(): HashMap<String, String> {
        // Returns a copy, so callers cannot change the stored cookies through it.
        return HashMap(cookie)
    }

}

/**
 * Prefixes key with the current user id, e.g. id 42 and "draft" give "42draft"; with no user the
 * prefix is "0".
 */
fun getUserKey(key : String): String = TextUtils.concat(AccountUtils.userId.toString(), key).toString()
