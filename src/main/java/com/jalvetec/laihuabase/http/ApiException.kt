/*
 * Carries the server code so callers can branch on it: isNeedRelogin covers 401 and 403, and
 * isEmptyException covers the -1 empty-data code.
 */
package com.jalvetec.laihuabase.http

/**
 * 接口返回的错误：errorCode 为服务端的 code，-1 表示数据为空
 */
class ApiException(val errorCode: Int, message: String?) : RuntimeException(message) {

    /**
     * 登录失效（与 CookieJudgeInterceptor 清除账号的 401、403 一致）
     */
    val isNeedRelogin: Boolean
        get() = errorCode == 401 || errorCode == 403

    fun isEmptyException() = errorCode == EMPTY_CODE

    companion object {
        const val EMPTY_CODE = -1
    }
}
