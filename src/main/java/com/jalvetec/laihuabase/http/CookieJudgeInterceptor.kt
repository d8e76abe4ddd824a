/*
 * Checks every response body for a JSON code of 401 or 403 and, when it finds one, clears the
 * stored account through AccountUtils. The response itself is passed back to the caller untouched.
 */
package com.jalvetec.laihuabase.http

import android.util.ArrayMap
import com.jalvetec.framework.utils.JsonUtils
import com.jalvetec.laihuabase.model.RESULT_DATA_CODE_FIELD
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 拦截判断Cookie是否失效
 */
class CookieJudgeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val request = chain.request()
            val response = chain.proceed(request)
            val body = response.body()!!
            body.apply {
                val source = this.source()
                // Buffers the whole body, then reads a clone of that buffer, so the original bytes
                // stay unread for later consumers of the response.
                source.request(java.lang.Long.MAX_VALUE)
                val buffer = source.buffer()
                val contentString = buffer.clone().readString(Charset.forName("UTF-8"))
                if (!contentString.isNullOrBlank()) {
                    JsonUtils.parseJson(contentString)?.let {
                        if (it.containsKey(RESULT_DATA_CODE_FIELD)) {
                            val code = it[RESULT_DATA_CODE_FIELD]
                            if (code is Number) {
                                val num = code.toInt()
                                // Only a numeric code counts; a missing field or a non-number
                                // value leaves the account alone.
                                if (num == 401 || num == 403) {
                                    //清空Cookie信息
                                    AccountUtils.clearAccountInfo()
                                }
                            }
                        }
                    }
                }
            }
            return response
        } catch (e: Exception) {
            // Errors from the call or from parsing are printed and then rethrown to the caller.
            e.printStackTrace()
            throw e
        }
    }

}
