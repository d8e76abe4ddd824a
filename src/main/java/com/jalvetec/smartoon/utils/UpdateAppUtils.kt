/*
 * Shows an update dialog for the given entity and, when the dialog's download action fires,
 * fetches the APK. The download runs on the IO scheduler and reports to the main thread, where a
 * full-screen progress dialog follows it. When the download ends, that dialog is dismissed and
 * either the error message is shown as a toast or the saved file's path is passed to the caller's
 * install callback.
 */
package com.jalvetec.smartoon.utils

import android.app.Activity
import androidx.fragment.app.FragmentManager
import com.jalvetec.business.data.UpdateInfoEntity
import com.jalvetec.business.http.download
import com.jalvetec.business.http.progress
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.http.Constants
import com.jalvetec.laihuabase.widget.dialog.FullScreenLoadingDialog
import com.jalvetec.laihuabase.widget.dialog.getUpdateDialog
import com.jalvetec.smartoon.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Offers the newer version of the config: a forced one (update "1", or this version below
 * lastForceVersionCode) cannot be dismissed. Download fetches the APK with its progress shown, then
 * hands its path to install.
 */
class UpdateAppUtils(private val data: UpdateInfoEntity, private val activity: Activity) {

    companion object {
        var sNewVersionCode = 0
    }

    fun update(fragmentManager: FragmentManager, install: (String) -> Unit) {
        // The update is forced when either test holds. For example, with update "0", app version 5
        // and lastForceVersionCode 7, 5 < 7 still forces it.
        val isForce = data.update == "1" || AppUtils.getAppVersionCode() < data.lastForceVersionCode
        getUpdateDialog(activity.getString(R.string.update_new_version), data.description, isForce)
                .callback(download = { download(fragmentManager, install) })
                .show(fragmentManager, "UpdateDialog")
    }

    private fun download(fragmentManager: FragmentManager, install: (String) -> Unit) {
        val url = data.url
        // With no URL, nothing happens: no progress dialog is shown and install is never called.
        if (url.isNullOrBlank()) return
        // Falls back to the internal cache when external storage gives no directory. The file name
        // is the same on every download.
        val apk = File(activity.externalCacheDir ?: activity.cacheDir, Constants.APK_NAME)
        val progressDialog = FullScreenLoadingDialog()
        progressDialog.show(fragmentManager, "UpdateProgress")
        download(url, apk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Progress is read as a fraction. For example, 0.375 * 100 = 37.5, and toInt
                    // truncates it to 37.
                    progressDialog.setProgress((it.progress * 100).toInt())
                }, {
                    progressDialog.dismissAllowingStateLoss()
                    // A null message gives an empty toast.
                    ToastUtils.show(it.message ?: "")
                }, {
                    progressDialog.dismissAllowingStateLoss()
                    // Install is called only on completion, after the dialog is gone.
                    install(apk.absolutePath)
                })
    }
}
