/*
 * Copies a local video into the external DCIM folder on an Rx stream and names the copy from the
 * title plus MD5Tools.convert16 of the id. It also reads stored local video paths from
 * preferences.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.os.Environment
import android.text.TextUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.http.getUserKey
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

const val VIDEO_LOCAL_KEY = "video_local"
fun saveVideoToGallery(videoPath : String? , videoTitle: String, videoId : String,
                       success: (String) -> Unit = { }, failed : (Throwable) -> Unit = {}) {
    // A missing source file is only logged, and neither callback runs.
    if(!videoPath.isExistFile()) {
        Logger.t("saveToGallery").d(" file not exists ")
        return
    }
    Logger.t("saveToGallery").d(" videoPath : $videoPath")
    if (!checkExternalStorage())
    {
        getS(R.string.storage_not_used).apply {
            failed(Throwable(this))
            ToastUtils.show(this)
        }
        return
    }else {

        val destPath = getGalleryPath(videoTitle, videoId)
        Logger.t("saveToGallery").d("最终保存的路径 => %s", destPath)
        //已经保存了
        if (destPath.isExistFile())
        {
            toastS(getS(R.string.gallery_has_video))
            return
        }
        // Declared before assignment so that both callbacks can capture it and dispose it after
        // either outcome.
        var subscription : Disposable? = null
        subscription = Observable.fromCallable {
            FileTools.copyFile(videoPath!!, destPath)
            destPath
        }.schedule().subscribe({
            success(it)
            subscription?.dispose()
        },{
            failed(it)
            subscription?.dispose()
        })
    }
}

fun getGalleryPath(videoTitle: String, videoId: String): String {
    // No separator sits between title and hash, so the title "clip" yields
    // <storage>/DCIM/clip<hash>.mp4.
    return TextUtils.concat(Environment.getExternalStorageDirectory().toString() + "/"
            + Environment.DIRECTORY_DCIM + "/", videoTitle, MD5Tools.convert16(videoId), ".mp4").toString()
}

fun checkExternalStorage(): Boolean {
    // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
    val state = Environment.getExternalStorageState()
    return state == Environment.MEDIA_MOUNTED
}

/**
 * Looks up getUserKey(VIDEO_LOCAL_KEY) with videoId appended and falls back to an empty string.
 */
fun getLocalVideoPath(videoId: String) = SPUtils.getString(getUserKey(VIDEO_LOCAL_KEY) + videoId, "")
