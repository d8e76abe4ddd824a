/*
 * Builds Retrofit service proxies from shared or mock instances and wraps raw resource downloads
 * in RxJava Observables. The two download overloads stream a response body into an output and
 * report byte progress as ProgressInfo values. getStringRaw reads the whole body as one
 * RawStringInfo. Each Observable.create block builds its own OkHttpClient and Retrofit on every
 * subscription, subscribes to the inner Downloader call and forwards its events to the outer
 * emitter. A disposal flag shared with doOnDispose stops that forwarding once the outer subscriber
 * disposes.
 */
package com.jalvetec.business.http

import com.jalvetec.laihuabase.http.ProgressListener
import com.jalvetec.laihuabase.http.ProgressResponseBody
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File
import java.io.OutputStream

/**
 * The reified T lets callers write createApi<SomeApi>(). The mock flag picks the mock Retrofit
 * instead of the main one.
 */
inline fun <reified T> createApi(mock: Boolean = false): T = run {
    val retrofit = if (mock) RetrofitMgr.mockRetrofit else RetrofitMgr.jalvetecRetrofit
    return retrofit.create(T::class.java)
}

/**
 * Works the same as createApi, but picks between the common Retrofit and its mock.
 */
inline fun <reified T> createCommonApi(mock: Boolean = false): T = run {
    val retrofit = if (mock) RetrofitMgr.mockCommonRetrofit else RetrofitMgr.commonRetrofit
    return retrofit.create(T::class.java)
}
/**
 * Gives the fraction of bytes read as a float, so 512 of 2048 bytes gives 0.25. A total of 0
 * yields NaN or Infinity rather than an exception.
 */
val ProgressInfo.progress: Float
    get() = readBytes * 1F / total

/**
 * Creates the file and any missing parent directories first. doFinally then flushes and closes the
 * stream on completion, error or disposal.
 */
fun download(url: String, file: File): Observable<ProgressInfo> {
    if(!file.exists()) {
        if(!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        file.createNewFile()
    }
    // The stream opens when this function runs, not when the Observable is subscribed.
    val os = file.outputStream()
    return download(url, os).doFinally {
        os.flush()
        os.close()
    }
}

fun download(url: String, os: OutputStream): Observable<ProgressInfo> {
    // Both variables are captured by the create block and by doOnDispose. sub lets disposal cancel
    // the inner call, and disposeFlag drops late values and errors.
    var sub: Disposable? = null
    var disposeFlag = false
    val result = Observable.create<ProgressInfo> {
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body(), object : ProgressListener {
                        override fun onProgress(readBytes: Long, total: Long, hasFinished: Boolean) {
                            println("progress $readBytes total $total")
                            it.onNext(ProgressInfo(readBytes, total))
                        }
                    }))
                    .build()
            }
            .build()
        // Retrofit requires a base URL, but the @Url argument replaces it when the argument is
        // absolute and is resolved against it otherwise.
        val api = Retrofit.Builder().baseUrl(UrlHelper.getResourceUrl()).client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
            .create(Downloader::class.java)
        println("origin Observable")

        // Progress events fire while copyTo reads the body through the interceptor's wrapper.
        // Completion of the inner call then completes the outer emitter.
        sub = api.download(url)
            .doOnComplete { it.onComplete() }
            .subscribe({
                if (!disposeFlag) {
                    val input = it.byteStream()
                    input.copyTo(os)
                }
            }, { err ->
                if(!disposeFlag) {
                    it.onError(err)
                }
            })
    }.doOnDispose {
        println("do on dispose")
        disposeFlag = true
        sub?.dispose()
    }
    return result
}

/**
 * Uses the same wiring as download but has no progress interceptor. The whole body is read into
 * memory and emitted once as a string.
 */
fun getStringRaw(url: String): Observable<RawStringInfo> {
    var sub: Disposable? = null
    var disposeFlag = false
    val result = Observable.create<RawStringInfo> {
        val client = OkHttpClient.Builder().build()
        val api = Retrofit.Builder().baseUrl(UrlHelper.getResourceUrl()).client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
            .create(Downloader::class.java)
        println("origin Observable")

        sub = api.download(url)
            .doOnComplete { it.onComplete() }
            .subscribe({ body ->
                if (!disposeFlag) {
                    val data = body.string()
                    it.onNext(RawStringInfo(data))
                }
            }, { err ->
                if(!disposeFlag) {
                    it.onError(err)
                }
            })
    }.doOnDispose {
        println("do on dispose")
        disposeFlag = true
        sub?.dispose()
    }
    return result
}

/**
 * Joins the two parts by plain concatenation, so any slash between them must come from one of the
 * two strings.
 */
fun String.resourceUrl(): String = UrlHelper.getResourceUrl() + this

/**
 * A null receiver returns null instead of building a URL.
 */
fun String?.resourceUrlOrNull(): String? {
    return this?.resourceUrl()
}
