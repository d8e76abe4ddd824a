/*
 * Downloads files through JalveTecApi.loadFile and saves them to disk with FileTools.saveToFile.
 * Each function builds a fresh Retrofit client against the base URL and resolves the request
 * through getRealUrl. loadMaterialFile and fetchMaterialFile store the file at the path CacheMgr
 * derives from the url and delete that file when the save fails. loadFile writes to a path the
 * caller supplies and emits the save result unchanged.
 */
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
import java.io.IOException

/**
 * Emits true after a successful save. It emits false after a failed save, which also deletes the
 * file at the cache path.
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
            // The cache path is keyed by the url as given, not by the resolved real url.
            val path = CacheMgr.getFileLocalFilePath(url)
            Observable.just(FileTools.saveToFile(inputStream, path).also { if (!it) File(path).delete() })
        }

}

/**
 * Emits the save result as is and deletes nothing when the save fails.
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
 * Skips the request when the cached file already exists; a failed save removes the file so it is
 * fetched again later.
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
    // The existence check above runs when this function is called, not when the Completable is
    // subscribed.
    return api.loadFile(getRealUrl(url))
            .flatMapCompletable {res ->
                val inputStream = res.byteStream()
                // A failed save removes the file and the Completable emits an error.
                val saved = FileTools.saveToFile(inputStream, path)
                if (!saved) pathFile.delete()
                if (saved) Completable.complete() else Completable.error(IOException("Saving $url failed"))
            }
}
