/*
 * Declares the host-app services the framework calls, including the Application, main handler,
 * file download, image loading, default drawables and error handling; an implementation is stored
 * in Injection.appInject.
 */
package com.jalvetec.framework.inject

import android.app.Application
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.SingleObserver
import java.io.File
import java.io.IOException

interface IAppInject {

    /**
     * Only addCloudUpload and openVideo have empty default bodies, so implementers may skip them.
     */
    fun addCloudUpload(path: String?, duration: Long, direction: Int) {}

    val application: Application

    val mainHandler: Handler?

    fun openVideo(activity: AppCompatActivity, path: String?) {}

    /**
     * Reports progress through loaded and total floats while writing to out.
     */
    @Throws(IOException::class)
    fun getFile(url: String, out: File, progress: (loaded: Float, total: Float) -> Unit): Boolean

    val defaultShareIcon: Int
    val defaultCompleteDrawRes: Int
    val defaultSureDrawRes: Int
    val defaultCancelDrawRes: Int
    val hasNotch : Boolean

    fun loadImgFile(url: String): File?

    val defErrorHandler: SingleObserver<Throwable>

    fun notifyMineVideoUpdate()

    fun handleNeedReLogin(e: Throwable)
}
