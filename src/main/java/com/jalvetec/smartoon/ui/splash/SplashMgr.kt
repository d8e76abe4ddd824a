/*
 * Decides whether a splash image should be shown and keeps a copy of that image on disk.
 * requestSplashConfig resets the session state and fetches the server config on an IO thread. On
 * success it saves the config both to SPUtils and to the in-memory fields, then calls downloadPic
 * to save the image under a path built from its URL. isNeedShow reads the in-memory values when
 * this session's request succeeded and otherwise uses the values an earlier run saved.
 * getCurSplashBitmap always decodes the image for the saved URL.
 */
package com.jalvetec.smartoon.ui.splash

import android.graphics.Bitmap
import android.os.Environment
import android.text.TextUtils
import com.jalvetec.business.data.SplashEntity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.loadFile
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.DataUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.orhanobut.logger.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object SplashMgr {
    /**
     * Fallback passed to DataUtils.parseInt when reading the saved duration string; every config
     * field is saved as a string through putString.
     */
    private const val DEF_DURATION =3
    private val TAG = "SplashMgr"
    private const val KEY_SPLASH_CONFIG_START_TIME = "splash_config_start_time"
    private const val KEY_SPLASH_CONFIG_END_TIME = "splash_config_end_time"
    /**
     * Holds the URL from the last successful request, which also names the cached image file
     * through getCacheBgPath.
     */
    private const val KEY_LAST_CONFIG_URL= "last_request_splash"
    private const val KEY_SPLASH_CONFIG_DURATION= "splash_duration"
    /**
     * This key stores the entity's linkUrl, so getConfigType returns that link.
     */
    private const val KEY_SPLASH_CONFIG_TYPE= "splash_type"


    internal fun getConfigUrl() = SPUtils.getString(KEY_LAST_CONFIG_URL)

    private fun getConfigStartTime() =SPUtils.getString(KEY_SPLASH_CONFIG_START_TIME)
    private fun getConfigEndTime() =SPUtils.getString(KEY_SPLASH_CONFIG_END_TIME)
    fun getDuration() = DataUtils.parseInt(SPUtils.getString(KEY_SPLASH_CONFIG_DURATION),DEF_DURATION)
    fun getConfigType() = SPUtils.getString(KEY_SPLASH_CONFIG_TYPE)

    // 是否请求了闪屏页且请求结果为有效的
    // 就可以使用本次服务器端结果
    private var sIsRequestSucceed = false
    // 是否请求了闪屏页且请求到的地址与本地缓存的一致
    // 就可以使用现有渲染数据
    private var sIsCacheValid = false
    // 服务器端应该展示闪屏页的开始时间
    private var sStartTime :String?= null
    // 服务器端应该展示闪屏页的结束时间
    private var sEndTime :String?= null
    // 服务器端闪屏页图片地址
    private var sConfigUrl :String = ""

    fun getCurSplashBitmap() :Bitmap?{
        return getBgBitmap(getConfigUrl())
    }

    /**
     * Both branches need the current time inside the start/end window and a decodable file at the
     * URL's cache path. While a request is still pending, sIsRequestSucceed is false, so the
     * values saved by the previous run decide.
     */
    fun isNeedShow(): Boolean {
        // 1. 如果请求了网络数据，就对比服务器端数据与缓存数据
        // 2. 如果没有请求网络数据，则对比上一次缓存的数据状态
        if(sIsRequestSucceed){
            if(DateTools.isCurrTimeBelongRegion(sStartTime!!,sEndTime!!)&&getBgBitmap(sConfigUrl)!=null){
                return true
            }
        }else{
            if(DateTools.isCurrTimeBelongRegion(getConfigStartTime(),getConfigEndTime())
                &&getBgBitmap(getConfigUrl())!=null){
                return true
            }
        }
        return false
    }

    fun requestSplashConfig(){
        // The flags are reset before the async call so that a pending or failed request makes
        // isNeedShow fall back to the saved data.
        initOrignal()
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.HomeApi::class.java)
            .checkSplash(5)
            .subscribeOn(Schedulers.io())
            .subscribe({
                sIsRequestSucceed = true
                // This must run before saveConfigInfo overwrites the saved URL; if the two calls
                // swapped places, the new URL would be compared with the value just saved.
                sIsCacheValid = LhStringUtils.equalsExcludeNull(it.data.androidUrl,getConfigUrl())
                saveConfigInfo(it.data)
                // A null androidUrl is passed on as an empty string.
                downloadPic(it.data.androidUrl ?: "")
            },{
                sIsRequestSucceed = false
                sIsCacheValid = false
            })
    }

    private fun initOrignal(){
        sStartTime = FkConstants.EMPTY
        sEndTime = FkConstants.EMPTY
        sIsRequestSucceed = false
        sIsCacheValid = false
    }

    internal fun downloadPic(url :String){
        if(LhStringUtils.isBlank(url)){
            return
        }
        // When the server URL matches the cached one, the download is skipped if the time is
        // outside the window or the file already decodes. An unchanged URL is therefore fetched
        // again only inside the window, when its file is missing or unreadable.
        if(sIsCacheValid){
            if(!DateTools.isCurrTimeBelongRegion(sStartTime!!,sEndTime!!)||getBgBitmap(sConfigUrl)!=null){
                return
            }
        }
        // The target is the same path getBgBitmap reads, so the URL string itself acts as the file
        // key.
        loadFile(url, getCacheBgPath(url))
            .observeOn(AndroidSchedulers.mainThread())//切换线程
            .subscribe({
                Logger.t(TAG).d("下载闪屏页成功 => %s",url)
            },{
                Logger.t(TAG).e("下载文件失败=>%s",url)
            })
    }

    /**
     * The saved and in-memory copies are updated together; sConfigUrl, sStartTime and sEndTime are
     * what isNeedShow and downloadPic read after a successful request.
     */
    internal fun saveConfigInfo(splashEntity :SplashEntity){
        SPUtils.putString(KEY_SPLASH_CONFIG_START_TIME,LhStringUtils.getString(splashEntity.startTime))
        SPUtils.putString(KEY_SPLASH_CONFIG_END_TIME,LhStringUtils.getString(splashEntity.endTime))
        SPUtils.putString(KEY_LAST_CONFIG_URL,LhStringUtils.getString(splashEntity.androidUrl))
        SPUtils.putString(KEY_SPLASH_CONFIG_DURATION,LhStringUtils.getString(splashEntity.duration))
        SPUtils.putString(KEY_SPLASH_CONFIG_TYPE,LhStringUtils.getString(splashEntity.linkUrl))
        sConfigUrl = LhStringUtils.getString(splashEntity.androidUrl)
        sStartTime = splashEntity.startTime
        sEndTime = splashEntity.endTime
    }

    private fun getCacheBgPath(url :String) :String{
        val externalFilesDir = Injection.appInject.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

        // The whole URL is appended unchanged to the app's external Downloads dir plus "/splash/";
        // for example, url "x/y.png" gives ".../splash/x/y.png".
        val filePath = TextUtils.concat(externalFilesDir!!.toString() + "/splash/", url)
        return filePath.toString()
    }

    private fun getBgBitmap(url :String?) :Bitmap?{
        // A blank URL returns null without touching disk; otherwise the file at that URL's cache
        // path is decoded.
        if(LhStringUtils.isBlank(url))
            return null
        return FileTools.getBitmapFromFile(getCacheBgPath(url!!))
    }
}
