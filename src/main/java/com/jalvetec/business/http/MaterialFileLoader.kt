package com.jalvetec.business.http

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.RxJava2CallAdapterFactory
import com.jalvetec.laihuabase.utils.getRealUrl
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File

/**
 * Saves under the cache path derived from the original url, not the resolved one; emits the save
 * result.
 */
fun loadMaterialFile(url: String): Observable<Boolean> {
    val okhttpTmp = OkHttpClient.Builder()

    val retrofit = Retrofit.Builder()
        .baseUrl(UrlHelper.getBaseUrl())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(okhttpTmp.build()).build()

    val api = retrofit.create(JalveTecApi::class.java)
    return api.loadFile(getRealUrl(url))
        .flatMap {res ->
            val inputStream = res.byteStream()
            Observable.just(FileTools.saveToFile(inputStream, CacheMgr.getFileLocalFilePath(url)))
        }

}

/**
 * Like loadMaterialFile but writes to the caller's path.
 */
fun loadFile(url: String, path: String): Observable<Boolean> {
    val okhttpTmp = OkHttpClient.Builder()

    val retrofit = Retrofit.Builder()
        .baseUrl(UrlHelper.getBaseUrl())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(okhttpTmp.build()).build()

    val api = retrofit.create(JalveTecApi::class.java)
    return api.loadFile(getRealUrl(url))
        .flatMap {res ->
            val inputStream = res.byteStream()
            Observable.just(FileTools.saveToFile(inputStream, path))
        }

}

/**
 * Skips the request when the cached file already exists, so a partial file left behind would never
 * be refetched.
 */
fun fetchMaterialFile(url: String): Completable {
    val path = CacheMgr.getFileLocalFilePath(url)
    val pathFile = File(path)
    if(pathFile.exists()){
        return Completable.complete()
    }
    val okhttpTmp = OkHttpClient.Builder()

    val retrofit = Retrofit.Builder()
            .baseUrl(UrlHelper.getBaseUrl())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okhttpTmp.build()).build()

    val api = retrofit.create(JalveTecApi::class.java)
    return api.loadFile(getRealUrl(url))
            .flatMapCompletable {res ->
                val inputStream = res.byteStream()
                // The save result is ignored; the Completable completes either way.
                FileTools.saveToFile(inputStream, path)
                Completable.complete()
            }
}
