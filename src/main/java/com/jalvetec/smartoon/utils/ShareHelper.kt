/*
 * Routes a ShareData to the handler registered for its exact runtime class. Video-like data is
 * rebuilt into a fresh ShareVideoData, while URL and image data go straight to a ShareCore. Each
 * share creates a new ShareCore for the platform and binds this helper's callbacks to it. The core
 * is kept as the current one so that activity results can be forwarded to it. Callers register
 * listeners with the chainable onX setters. Top-level helpers build fallback descriptions and send
 * analytics events.
 */
package com.jalvetec.smartoon.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.mine.PrivilegeKey
import com.jalvetec.smartoon.ui.mine.sIsClickShareWorks
import com.jalvetec.smartoon.ui.mine.savePrivilegeKeyDate
import com.jalvetec.smartoon.utils.share.ShareCore
import com.orhanobut.logger.Logger

class ShareHelper(internal var activity: Activity) {
    private val TAG = javaClass.simpleName
    private var success: (SHARE_MEDIA) -> Unit = {}
    private var error: (Throwable) -> Unit = {}
    private var cancel: (SHARE_MEDIA) -> Unit = {}
    private var start: (SHARE_MEDIA) -> Unit = {}
    var error1: (SHARE_MEDIA, Throwable) -> Unit = { _, _ -> }
    private var curShareCore: ShareCore? = null
    private var mShareData: ShareData? = null
    /**
     * Lookup uses the exact class, not instanceof, so a ShareData subclass missing from this map
     * matches no entry and nothing is shared for it.
     */
    private val dataClassFun by lazy {
        hashMapOf<Class<out ShareData>, ((ShareData, SHARE_MEDIA) -> Unit)?>(
                ShareVideoData::class.java to this::shareVideo,
                ShareCollegeData::class.java to this::shareVideo,
                ShareLessonsData::class.java to this::shareLesson,
                ShareFindData::class.java to this::shareVideo,
                ShareTemplateData::class.java to this::shareTemplate,
                ShareCustomData::class.java to this::customShare,
                ShareImgData::class.java to this::shareImg,
                ShareData::class.java to this::shareUrl,
                ShareOfflineData::class.java to this::shareUrl
        )
    }
    /**
     * Hook that runs before the type-specific handler on every doShare call. It defaults to a
     * no-op.
     */
    var doShare: (ShareData, SHARE_MEDIA) -> Unit = { _, _ -> }

    fun doShare(shareData: ShareData, platform: SHARE_MEDIA) {
        // Stored so saveUserShareWorksMark can later check the caller's original data rather than
        // the rebuilt copy passed to the core.
        mShareData = shareData
        doShare.invoke(shareData, platform)
        val function = dataClassFun[shareData.javaClass]
        // A null function means the class has no mapping, and the call does nothing further.
        function?.invoke(shareData, platform)
    }

    @SuppressLint("CheckResult")
    fun shareLesson(shareData: ShareData, platform: SHARE_MEDIA) {
        // Smart-cast. It throws ClassCastException if the map routes data that is not a
        // ShareVideoData here.
        shareData as ShareVideoData
        val shortUrl = shareData.getRealShareUrl(platform)
        shareUmVideo(shortUrl, shareData.title, shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description, shareData.isGroup), platform)
    }

    @SuppressLint("CheckResult")
    fun shareVideo(shareData: ShareData, platform: SHARE_MEDIA) {
        shareData as ShareVideoData
        val shortUrl = shareData.getRealShareUrl(platform)
        shareUmVideo(shortUrl, shareData.title, shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description, shareData.isGroup), platform)
    }

    @SuppressLint("CheckResult")
    fun shareTemplate(shareData: ShareData, platform: SHARE_MEDIA) {
        shareData as ShareTemplateData
        val shortUrl = shareData.getRealShareUrl(platform)
        shareUmVideo(shortUrl, shareData.title, shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description, shareData.isGroup), platform)
    }

    fun customShare(shareData: ShareData, platform: SHARE_MEDIA) {
        shareData as ShareCustomData
        val shortUrl = shareData.getRealShareUrl(platform)
        // isGroup is not passed, so a blank description always falls back to the share_des string.
        shareUmVideo(shortUrl, shareData.title, shareData.getCoverUmImg(activity), shareDescription(platform, shareData.description), platform)
    }

    fun shareUrl(shareData: ShareData, platform: SHARE_MEDIA) {
        getCurShareCore(platform).shareUrl(activity, shareData)
    }

    fun shareImg(shareData: ShareData, platform: SHARE_MEDIA) {
        shareData as ShareImgData
        getCurShareCore(platform).shareImg(activity, shareData)
    }

    @SuppressLint("CheckResult")
    private fun shareUmVideo(userShareUrl: String, title: String, cover: String, des: String, plateform: SHARE_MEDIA) {
        Logger.t(TAG).d("shareUmVideo => %s", userShareUrl)
        ShareVideoData().apply {
            shareUrl = userShareUrl
            this.cover = cover
            description = des
            this.title = title
        }.run {
            getCurShareCore(plateform).shareVideo(activity, this)
        }
    }

    @SuppressLint("CheckResult")
    private fun getCurShareCore(shareMedia: SHARE_MEDIA): ShareCore {
        val clazz = getShareCore(shareMedia)
        val shareCore = clazz.newInstance()
        shareCore.media = shareMedia
        shareCore
                .bind({
                    success.invoke(it)
                    toastS(R.string.share_success)
                    saveUserShareWorksMark()
                }, {
                    toastS(R.string.share_cancel)
                    cancel.invoke(it)
                }, { shareMedia1, throwable ->
                    toastS(R.string.share_failed)
                    // Failures go to error1, which receives both the platform and the cause, and
                    // to the error callback set by onError.
                    error1.invoke(shareMedia1, throwable)
                    error.invoke(throwable)
                })
        curShareCore = shareCore
        start.invoke(shareMedia)
        return shareCore
    }

    /**
     * Records a privilege date after a successful share. For ShareVideoData it records only while
     * sIsClickShareWorks is set, and clearing the flag limits this to one record per set. Other
     * data records SHARE_APP only when its shareUrl equals the app download URL.
     */
    private fun saveUserShareWorksMark() {
        mShareData?.let {
            if (it is ShareVideoData) {
                if (sIsClickShareWorks) {
                    savePrivilegeKeyDate(PrivilegeKey.SHARE_WORKS)
                    sIsClickShareWorks = false
                }
            } else if (UrlHelper.getAppDownload() == mShareData!!.shareUrl) { //分享访问网站
                savePrivilegeKeyDate(PrivilegeKey.SHARE_APP)
            }
        }
    }

    fun onSuccess(success: (SHARE_MEDIA) -> Unit): ShareHelper {
        this.success = success
        return this
    }

    fun onError(error: (Throwable) -> Unit): ShareHelper {
        this.error = error
        return this
    }

    fun onCancel(cancel: (SHARE_MEDIA) -> Unit): ShareHelper {
        this.cancel = cancel
        return this
    }

    fun onStart(start: (SHARE_MEDIA) -> Unit): ShareHelper {
        this.start = start
        return this
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // No-op if no share has started yet.
        curShareCore?.onActivityResult(requestCode, resultCode, data)
    }


}

fun shareTitle (title:String?):String {
    return LhStringUtils.getString(title)
}

/**
 * Example: des = "  " with isGroup = true returns the person_works_share string. des = "Hi"
 * returns "Hi".
 */
fun shareDescription (platfrom: SHARE_MEDIA, des: String?, isGroup: Boolean = false): String {
    val s = if ( isGroup ) getS(R.string.person_works_share) else getS(R.string.share_des)
    return if (des.isNullOrBlank()) {
        s
    } else {
        des
    }
}

/**
 * A null page or videoId is sent as an empty string, so every event carries all four keys.
 */
fun eventCallback (event:String,result:String,platform: SHARE_MEDIA,page:String?,videoId:String?) {
    val map = HashMap<String,String>()
    map["channel"] = platform.getShareChannel()
    map["page_name"] = page ?: ""
    map["key_id"] = videoId ?: ""
    map["result"] = result
    eventU(event,map)
}

val ShareData?.source: String
    get() {
        this?.isGroup
        return ""
    }
