/*
 * A single cache, created lazily and shared by every Retrofit built with the cache flag.
 */
package com.jalvetec.laihuabase.http.cache

import com.jalvetec.framework.inject.Injection
import okhttp3.Cache
import java.io.File

/**
 * commonRetrofit 的接口缓存
 */
object ApiCacheMgr {
    /**
     * 20 MB, which is 20,971,520 bytes; getApiCacheSize divides back, so 10,485,760 bytes reads as
     * 10.0.
     */
    private const val MAX_SIZE = 20L * 1024 * 1024

    val cache: Cache by lazy {
        Cache(File(Injection.appInject.application.cacheDir, "api_cache"), MAX_SIZE)
    }

    /**
     * 缓存大小，单位 MB
     */
    fun getApiCacheSize(): Float = cache.size() / 1024f / 1024f
}
