/*
 * Tracks audio downloads by material id in a file-level map, so callers can ask whether a material
 * is cached, still downloading, or watch its progress. cacheMusic wraps the download stream: on
 * subscribe it registers a BehaviorSubject under the id, copies each progress item and terminal
 * event into it, and removes the entry when the stream ends. A failed or disposed download deletes
 * its partial file.
 */
package com.jalvetec.smartoon.ui.creative.music

import com.jalvetec.business.http.ProgressInfo
import com.jalvetec.business.http.download
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.fullUrl
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/**
 * An id has an entry only from subscribe until doFinally.
 */
private val materialCache : HashMap<String, Observable<ProgressInfo>> by lazy { HashMap<String,Observable<ProgressInfo>>() }

fun MediaMaterial.cacheFile() : File {
    return File(CacheMgr.getAudioFilePath(url))
}

fun MediaMaterial.isCached() : Boolean {
    // The file already exists while it is being written, so an active download is not counted as
    // cached.
    return !isDownloading() && cacheFile().exists()
}

fun MediaMaterial.isDownloading() : Boolean {
    return materialCache[id] != null
}

fun MediaMaterial.progress() : Observable<ProgressInfo> ?{
    return materialCache[id]
}

/**
 * 缓存音乐文件
 */
fun MediaMaterial.cacheMusic() : Observable<ProgressInfo> {
    // A BehaviorSubject replays the latest progress to late watchers who get it through
    // progress().
    val subject = BehaviorSubject.create<ProgressInfo>()
    return download(fullUrl(), cacheFile())
        .doOnSubscribe {
            materialCache[id] = subject
        }
        .doOnNext {
            subject.onNext(it)
        }
        .doOnError {
            val file = cacheFile()
            if(file.exists()) {
                file.delete()
            }
            subject.onError(it)
        }.doOnComplete {
            subject.onComplete()
        }.doFinally {
            // doFinally runs on complete, error or dispose, so the id is freed in every case.
            materialCache.remove(id)
        }.doOnDispose {
            println("cacheMusic on dispose")
            val file = cacheFile();
            if(file.exists()) {
                file.delete()
            }
        }
}
