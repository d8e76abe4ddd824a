/*
 * Passes each request down the chain unchanged, printing any exception's stack trace before
 * rethrowing it so the caller still sees the failure.
 */
package com.jalvetec.laihuabase.http

import com.orhanobut.logger.Logger
import okhttp3.Interceptor
import okhttp3.Response

class LogInterceptor : Interceptor {
    private val TAG = "LogInterceptor"
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val t1 = System.nanoTime()
        try {
            return chain.proceed(request)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    private fun jsonLog(msg: String) {
        try {
            Logger.t("$TAG").json(msg)
        } catch (e: Exception) {
            println("$TAG: $msg")
        }
    }
}
