package com.jalvetec.smartoon.ui.ad_splash

import android.graphics.Bitmap
import android.os.Environment
import android.text.TextUtils
import com.jalvetec.business.data.SplashAdEntity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.loadFile
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Singleton holding the splash-ad state; requestConfig fills it and isNeedShow, getBgBitmapPath
 * and configType are read from it afterwards, so all of it is shared across callers.
 */
object AdSplashMgr {
    private const val TAG = "AdSplashMgr"

    private const val DEF_DURATION = 3
    /**
     * Set true only by a successful checkSplash response; isNeedShow may later clear it, and it
     * stays false until the next successful request.
     */
    internal var sIsRequestSucceed = false
    private var sStartTime: String? = null
    private var sEndTime: String? = null
    private var sConfigUrl: String = ""
    /**
     * Holds the response's linkUrl, or "" when that is null.
     */
    var configType: String = ""
    /**
     * Only read and written through isShowAded/setShowAded.
     */
    private var isShowAded: Boolean = false

    fun isShowAded(): Boolean {
        return isShowAded
    }

    fun setShowAded(isShowAded: Boolean) {
        AdSplashMgr.isShowAded = isShowAded
    }

    /**
     * Rechecks only while the flag is true: it drops to false once the current time leaves the
     * start/end window or the cached image is missing, and is never turned back on here.
     */
    fun isNeedShow(): Boolean {
        if (sIsRequestSucceed) {
            if (DateTools.isCurrTimeBelongRegion(sStartTime!!, sEndTime!!)
                    && getBgBitmap(sConfigUrl) != null) {
                sIsRequestSucceed = true
            } else {
                sIsRequestSucceed = false
            }
        }
        return sIsRequestSucceed
    }

    fun requestConfig() {
        // Clears the previous window and flag first, so a failed request leaves nothing showable.
        initOrignal()
        RetrofitMgr.commonRetrofit.create(JalveTecApi.HomeApi::class.java)
                .checkSplash(7)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    sIsRequestSucceed = true
                    val entity = SplashAdEntity(it.data.androidUrl, it.data.startTime, it.data.linkUrl, it.data.endTime, it.data.duration)
                    // Must precede downloadPic, which reads the window and sConfigUrl just stored.
                    saveConfigInfo(entity)
                    downloadPic(entity.androidUrl ?: "")
                }, {
                    sIsRequestSucceed = false
                })
    }

    private fun initOrignal() {
        sStartTime = FkConstants.EMPTY
        sEndTime = FkConstants.EMPTY
        sIsRequestSucceed = false
    }

    internal fun downloadPic(url: String) {
        if (LhStringUtils.isBlank(url)) {
            return
        }
        // Downloads only when inside the window and no cached file exists yet, so repeated
        // requests don't refetch; result and errors are ignored.
        val isBelongTime = DateTools.isCurrTimeBelongRegion(sStartTime!!, sEndTime!!)
        // The cached bitmap is only checked within the display period
        if (isBelongTime && getBgBitmap(sConfigUrl) == null) {
            loadFile(url, getCacheBgPath(url))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, {})
        }
    }

    internal fun saveConfigInfo(ad_splashEntity: SplashAdEntity) {
        sConfigUrl = LhStringUtils.getString(ad_splashEntity.androidUrl)
        sStartTime = ad_splashEntity.startTime
        sEndTime = ad_splashEntity.endTime
        configType = ad_splashEntity.linkUrl ?: ""
    }

    private fun getCacheBgPath(url: String): String {
        // The url is appended unchanged, e.g. "a.png" becomes "<app Downloads
        // dir>/ad_splash/a.png".
        return TextUtils.concat(
                Injection.appInject.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.toString()
                        + "/ad_splash/",
                url).toString()
    }

    private fun getBgBitmap(url: String): Bitmap? {
        if (LhStringUtils.isBlank(url)) {
            return null
        }
        return FileTools.getBitmapFromFile(getCacheBgPath(url))
    }

    /**
     * Returns the path for the configured url whether or not the file exists.
     */
    fun getBgBitmapPath(): String {
        return getCacheBgPath(sConfigUrl)
    }
}
