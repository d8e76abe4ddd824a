/*
 * Turns font URLs into local .ttf cache paths, loads typefaces from those files and maps alignment
 * strings to Layout alignments. A singleton FontMgr downloads fonts either on a cached thread pool
 * (cacheFont) or on the caller's thread (blockCacheFont). Both go through trygGenerateRunnable,
 * which yields a DownloadFileRunnable only when the URL is neither in progress nor already on
 * disk. A URL's hash stays in taskQueue until its download reports success or failure, so repeat
 * requests in between are dropped.
 */
package com.jalvetec.laihuabase.utils

import android.graphics.Typeface
import android.text.Layout
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.file.DownloadFileRunnable
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.hashKeyForDisk
import com.jalvetec.laihuabase.constants.StorageConstants
import com.orhanobut.logger.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.LazyThreadSafetyMode

fun getFontCachePath(url: String?): String {
    url ?: return ""
    val path = "${url.hashKeyForDisk()}.ttf"
    return "${StorageConstants.MAIN_PATH}/font/${url.split("/").getSafe(url.split("/").lastIndex).getReal(path)}"
}

/**
 * Any load failure is logged and turned into null, so callers treat null as an unusable font file.
 */
fun getTypeFace(path: String): Typeface? {
    return try {
        Typeface.createFromFile(path)
    } catch (e: Exception) {
        Logger.t("getTypeFace").d("failed $e ")
        null
    }
}

/**
 * Matching is exact and case-sensitive, so "Left" or an empty string falls back to ALIGN_NORMAL,
 * the same as "left".
 */
fun String.matchAlign(): Layout.Alignment {
    return when (this) {
        "left" -> {
            Layout.Alignment.ALIGN_NORMAL
        }
        "center" -> {
            Layout.Alignment.ALIGN_CENTER
        }
        "right" -> {
            Layout.Alignment.ALIGN_OPPOSITE
        }
        else -> {
            Layout.Alignment.ALIGN_NORMAL
        }
    }
}

class FontMgr private constructor() {
    private val TAG = FontMgr::class.java.name

    private val executors: ExecutorService by lazy { Executors.newCachedThreadPool() }

    // hash codes of the urls whose download is in progress
    private val taskQueue by lazy { ConcurrentLinkedQueue<Int>() }

    companion object {
        val instance: FontMgr by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FontMgr() }
    }

    fun tryCacheAllFont() {

    }

    fun cacheFont(url: String, title: String?, pf: (String, Float, Float) -> Unit = { _, _, _ -> }, success: () -> Unit = {}, failed: (Exception) -> Unit = {}) {
        // Returns at once; when no runnable is built, nothing is submitted and no callback fires.
        trygGenerateRunnable(url, title, pf, success, failed)?.let { executors.submit(it as Callable<*>) }
    }

    fun blockCacheFont(url: String, title: String?, pf: (String, Float, Float) -> Unit = { _, _, _ -> }, success: () -> Unit = {}, failed: (Exception) -> Unit = {}) {
        var runnable = trygGenerateRunnable(url, title, pf, success, failed)
        if (runnable != null) {
            runnable.call()
        }
    }

    private fun trygGenerateRunnable(url: String, title: String?, pf: (String, Float, Float) -> Unit, success: () -> Unit, failed: (Exception) -> Unit): DownloadFileRunnable? {
        val hashUrl = url.hashCode()
        // Keying on hashCode means any URL with the same hash is treated as the same download.
        if (taskQueue.contains(hashUrl)) return null
        taskQueue.add(hashUrl)
        val path = getFontCachePath(url)
        Logger.t(TAG).d("url is $url cache path $path ")
        if (FileTools.exists(path)) {
            Logger.t(TAG).d("title ${LhStringUtils.getString(title)} exist")
            // An already cached font frees its slot but calls neither success nor failed.
            taskQueue.remove(hashUrl)
            return null
        }
        // The wrappers free the slot before forwarding, so a failed URL can be requested again.
        val thisSuccess = {
            taskQueue.remove(hashUrl)
            success()
        }
        val thisFailed: (Exception) -> Unit = {
            Logger.t(TAG).d("title ${LhStringUtils.getString(title)} failed $it : ")
            taskQueue.remove(hashUrl)
            failed(it)
        }
        // Adds the cache path so one pf callback can tell concurrent downloads apart.
        val thisProgress: (Float, Float) -> Unit = { current, count ->
            pf(path, current, count)
        }
        return DownloadFileRunnable(url.getRealUrl(), path, thisSuccess, thisFailed, thisProgress)
    }

    fun hasCache(url: String?): Boolean {
        val start = System.currentTimeMillis()
        var b = FileTools.exists(getFontCachePath(url))
        var cost = System.currentTimeMillis() - start
        Logger.t(TAG).d("judge file exist cost $cost title ${LhStringUtils.getString(url)}: ")
        if (b) {
            val startType = System.currentTimeMillis()
            // A file that exists but can't be loaded as a typeface counts as not cached.
            b = getTypeFace(getFontCachePath(url)) != null
            cost = System.currentTimeMillis() - startType
            Logger.t(TAG).d("typeface cost $cost title ${LhStringUtils.getString(url)}: ")
        }
        return b
    }

    /**
     * Queued downloads still finish, but the executor rejects any later cacheFont submission on
     * this singleton.
     */
    fun release() {
        executors.shutdown()
    }
}
