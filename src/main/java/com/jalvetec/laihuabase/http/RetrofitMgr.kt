/*
 * Builds one Retrofit per base URL and cache flag, and keeps each one. Every property read asks
 * UrlHelper for the current URL, so a changed URL yields a new instance while the old ones stay in
 * the map. All instances share the same timeouts and interceptor chain and differ only in URL and
 * disk cache.
 */
package com.jalvetec.laihuabase.http

import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.cache.ApiCacheMgr
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 接口的 Retrofit：地址取自 UrlHelper，地址变化时重新创建
 */
object RetrofitMgr {
    /**
     * The key is the cache flag followed by the normalized base URL.
     */
    private val retrofits = HashMap<String, Retrofit>()

    val jalvetecRetrofit: Retrofit
        /**
         * JvmName keeps this getter from clashing with getJalvetecRetrofit() below, which is what
         * Java callers use.
         */
        @JvmName("jalvetecRetrofit") get() = retrofit(UrlHelper.getBaseUrl(), false)

    val commonRetrofit: Retrofit
        @JvmName("commonRetrofit") get() = retrofit(UrlHelper.getBaseUrl(), true)

    val mockRetrofit: Retrofit
        get() = retrofit(UrlHelper.getMockUrl(), false)

    val mockCommonRetrofit: Retrofit
        get() = retrofit(UrlHelper.getMockUrl(), true)

    fun getJalvetecRetrofit() = jalvetecRetrofit

    fun getCommonRetrofit() = commonRetrofit

    @Synchronized
    private fun retrofit(url: String, useCache: Boolean): Retrofit {
        // A missing trailing slash is added, so "x" and "x/" map to the same entry.
        val baseUrl = if (url.endsWith("/")) url else "$url/"
        // Synchronized, so two threads cannot both build a client for the same key.
        return retrofits.getOrPut("$useCache$baseUrl") {
            val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(AddBaseParamsInterceptor())
                .addInterceptor(saveCookieInterceptor)
                .addInterceptor(CookieJudgeInterceptor())
                .addInterceptor(LogInterceptor())
            // Only the variants with the cache flag get the on-disk cache.
            if (useCache) builder.cache(ApiCacheMgr.cache)
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        }
    }

    /**
     * 保存服务端下发的 Cookie（每个 Set-Cookie 只取 name=value）
     */
    private val saveCookieInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        // Keeps only name=value from each header: "sid=1; Path=/" becomes "sid=1", and two headers
        // join as "sid=1;uid=2". Entries without "=" are dropped.
        val cookies = response.headers("Set-Cookie").map { it.substringBefore(";").trim() }.filter { it.contains("=") }
        // A response without a usable Set-Cookie leaves the saved cookie as it was.
        if (cookies.isNotEmpty()) {
            AccountUtils.saveCookie(cookies.joinToString(";"))
        }
        response
    }
}
