/*
 * Wraps one download as a task that can run on an executor either as a Runnable or as a Callable
 * that reports success.
 */
package com.jalvetec.framework.utils.file

import com.jalvetec.framework.inject.Injection
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/**
 * Downloads url to path through the app's downloader (IAppInject.getFile). The file is written
 * beside path and renamed when complete, so path only ever holds a whole file.
 */
class DownloadFileRunnable(
    private val url: String,
    private val path: String,
    private val success: () -> Unit,
    private val failed: (Exception) -> Unit,
    private val progress: (Float, Float) -> Unit
) : Runnable, Callable<Boolean> {

    override fun run() {
        // The Boolean result is dropped; the callbacks carry the outcome.
        call()
    }

    override fun call(): Boolean {
        // For example, "/x/a.zip" is downloaded to "/x/a.zip.tmp".
        val tmp = File("$path.tmp")
        try {
            if (!Injection.appInject.getFile(url, tmp, progress)) throw IOException("download failed: $url")
            val target = File(path)
            // Removes any old file first, because File.renameTo may not overwrite an existing
            // target.
            target.delete()
            if (!tmp.renameTo(target)) throw IOException("cannot move the download to $path")
        } catch (e: Exception) {
            // Any failure of the download or the move deletes the partial file before failed is
            // called.
            tmp.delete()
            failed(e)
            return false
        }
        // Called outside the try, so an exception thrown by success propagates instead of reaching
        // failed.
        success()
        return true
    }
}
