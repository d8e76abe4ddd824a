/*
 * Supplies the app's implementations of the IAppInject hooks: zero resource ids, a null image file
 * and a null main handler, the application instance and notch flag from JalveTecApplication, a
 * blocking HTTP download, and forwarding of video and cloud-upload events to app classes.
 */
package com.jalvetec.smartoon.base

import android.app.Application
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.framework.inject.IAppInject
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.toastS
import com.jalvetec.smartoon.ui.mine.MineVideoFragment
import com.jalvetec.smartoon.ui.share.UploadShareMgr
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class AppInject : IAppInject{
    override val defaultCancelDrawRes: Int
        get() = 0

    override val defaultCompleteDrawRes: Int
        get() = 0

    override val defaultSureDrawRes: Int
        get() = 0

    override val defaultShareIcon: Int
        get() = 0

    override fun handleNeedReLogin(e:Throwable){

    }
    override fun loadImgFile(url: String): File? {
        return null
    }

    override val application: Application
        get() = JalveTecApplication.getInstance()

    override val defErrorHandler: SingleObserver<Throwable>
        get() = object :SingleObserver<Throwable>{
            override fun onSuccess(t: Throwable) {
                t.message?.let { toastS(it) }
            }
            override fun onSubscribe(d: Disposable) {}
            override fun onError(e: Throwable) {}
        }

    override val mainHandler: Handler?
        get() = null

    override val hasNotch: Boolean
        get() = JalveTecApplication.getInstance().hasNotch


    @Throws(IOException::class)
    override fun getFile(
            url: String, out: File,
            progress: (total: Float, cur: Float) -> Unit
    ): Boolean {
        val tmp = out.absolutePath
        // execute blocks the calling thread and throws IOException on network failure. A non-2xx
        // response or a missing body returns false; otherwise the result of FileTools.saveToFile
        // is returned, and use closes the input stream.
        return OkHttpClient().newCall(Request.Builder().url(url).build()).execute().let {
            if (!it.isSuccessful) return false
            else it.body()?.run {
                return byteStream()?.use { input ->
                    FileTools.saveToFile(input, tmp, contentLength(), progress)
                } ?: false
            } ?: false
        }
    }

    override fun notifyMineVideoUpdate() {
        // Only sets the static flag on MineVideoFragment; nothing is refreshed here.
        MineVideoFragment.sIsVideoUpdate = true
    }

    override fun addCloudUpload(path: String?, duration: Long, direction: Int) {
        super.addCloudUpload(path, duration, direction)
        UploadShareMgr.instance.addUpload(UploadCloudData(path,duration,direction))
    }

    override fun openVideo(activity: AppCompatActivity, path: String?) {
        super.openVideo(activity, path)
        // The package-qualified name is needed because an unqualified openVideo would resolve to
        // this member and recurse.
        com.jalvetec.smartoon.utils.openVideo(activity, path)
    }
}
