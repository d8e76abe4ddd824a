/*
 * Collects top-level navigation helpers that build Intents, fill their extras and start screens,
 * share boards, external apps and the crop flow from a Context, Activity or Fragment. Most helpers
 * check their inputs first (network state, a finishing Activity, blank ids) and then call
 * startActivity or startActivityForResult. Banner and H5 data come in as BannerTypeData, parsed
 * from JSON by bannerClick or gotoPageWithJson, and gotoPage chooses the destination from its
 * type. The reified start helpers bundle vararg key/value pairs into extras. startCrop and
 * onCropResult form a pair: the first launches UCrop for a result, and the second reads the
 * cropped file path back in onActivityResult.
 */
package com.jalvetec.smartoon.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.business.data.UserInfo
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.rxevent.BannerTemplate
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.JsonUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.tools.AttrsUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.H5Data
import com.jalvetec.smartoon.ui.common.H5OpenActivity
import com.jalvetec.smartoon.ui.common.VideoPlayActivity
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.fragment.MoreMaterialActivity
import com.jalvetec.smartoon.ui.main.FindDetail2Activity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.mine.AboutUsActivity
import com.jalvetec.smartoon.ui.mine.MQGlideImageLoader4
import com.jalvetec.smartoon.ui.mine.MinePrivilegeActivity
import com.jalvetec.smartoon.ui.modelling.ChoiceSexActivity
import com.jalvetec.smartoon.ui.modelling.ModellingActivity
import com.jalvetec.smartoon.ui.modelling.ModellingDataMgr
import com.jalvetec.smartoon.ui.search.SearchActivity
import com.jalvetec.smartoon.ui.template.TemplateClassifyListActivity
import com.jalvetec.smartoon.ui.template.TemplateDetailActivity
import com.jalvetec.smartoon.ui.web.WebActivity
import com.meiqia.meiqiasdk.imageloader.MQImage
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * Logs a click_edit_face event tagged with the calling page, then opens ModellingActivity if saved
 * modelling data exists, or ChoiceSexActivity if it does not.
 */
fun startModelling(context: Context, page: String) {
    HashMap<String, String>().apply {
        put("source", page)
        eventU("click_edit_face", this)
    }
    if (ModellingDataMgr.existModellingData()) {
        context.startActivity(Intent(context, ModellingActivity::class.java))
    } else {
        context.startActivity(Intent(context, ChoiceSexActivity::class.java))
    }
}

fun startCreativeActivity(context: Context) {
    val intent = Intent()
    intent.setClass(context, CreativeActivity::class.java)
    startActivityFromCtx(intent, context)
}

/**
 * Puts four extras on the Intent: optimized defaults to the vertical orientation value and isPass
 * to 0. page may be null and is stored as given.
 */
fun startTemplateDetailActivity(context: Context, optimized: Int = ValueOf.TemplateOptimized.Orientation.Vertical.value,
                                templateId: String, page: String? = "", isPass: Int = 0) {
    val intent = Intent()
    intent.putExtra("optimized", optimized)
    intent.putExtra("id", templateId)
    intent.putExtra("pageName", page)
    intent.putExtra(TemplateDetailActivity.KEY_IS_PASS, isPass)
    intent.setClass(context, TemplateDetailActivity::class.java)
    startActivityFromCtx(intent, context)
}

/**
 * The JvmName is required because this extension compiles to a static method taking (Context, Int,
 * String, String?, Int), the same JVM signature as the top-level function above. It only forwards
 * with this as the context.
 */
@JvmName("startTemplateDetailActivityOn")
fun Context.startTemplateDetailActivity(optimized: Int = ValueOf.TemplateOptimized.Orientation.Vertical.value,
                                        templateId: String, page: String? = "", isPass: Int = 0) =
        startTemplateDetailActivity(this, optimized, templateId, page, isPass)

fun startTemplateClassifyListActivity(context: Context, id: Int) {
    val intent = Intent()
    intent.putExtra("id", id)
    intent.setClass(context, TemplateClassifyListActivity::class.java)
    startActivityFromCtx(intent, context)
}

/**
 * Thin wrapper over context.startActivity with no flags added. A non-Activity context therefore
 * needs the caller to have set FLAG_ACTIVITY_NEW_TASK.
 */
fun startActivityFromCtx(intent: Intent, context: Context) {
    context.startActivity(intent)
}

fun gotoAboutUsActivity(context: Context) {
    val intent = Intent(context, AboutUsActivity::class.java)
    startActivityFromCtx(intent, context)
}

/**
 * With no network it shows a toast and returns before any Intent is built, so even the local asset
 * pages opened by goPrivacy need a connection. Otherwise WebActivity receives title, url and the
 * share-button flag under the web_* keys.
 */
fun Context.gotoWebActivity(url: String, title: String = "", isShowShareBtn: Boolean = false) {
    if (!NetworkUtils.isConnected()) {
        toastS(R.string.no_network_tip)
        return
    }
    val intent = Intent(this, WebActivity::class.java)
    intent.putExtras(bundleOf("web_title" to title, "web_url" to url, "web_show_share" to isShowShareBtn))
    startActivity(intent)
}

/**
 * Registers MQGlideImageLoader4 as the MQImage loader on every call, before the Intent is built,
 * so the screen that MQIntentBuilder opens loads images through it.
 */
fun Context.gotoMQKefuMM() {
    MQImage.setImageLoader(MQGlideImageLoader4())
    val intent = MQIntentBuilder(this)
            .build()
    this.startActivity(intent)
}

/**
 * If no installed app can handle ACTION_VIEW for the URL, resolveActivity returns null and nothing
 * happens, with no message. Otherwise a chooser titled with please_choose_browser is shown.
 */
fun gotoWebBrowser(context: Context, url: String) {
    val action = Intent()
    action.action = Intent.ACTION_VIEW
    action.data = Uri.parse(url)
    if (action.resolveActivity(context.packageManager) != null) {
        context.startActivity(Intent.createChooser(action, getS(R.string.please_choose_browser)))
    }
}

fun Context.gotoMoreMaterial(type: Int) {
    val intent = Intent(this, MoreMaterialActivity::class.java)
    intent.putExtras(bundleOf("type_key" to type))
    this.startActivity(intent)
}

fun gotoMarkets(activity: Activity, marketPg: String) {
    try {
        val uri = Uri.parse("market://details?id=" + Injection.appInject.application.packageName)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = uri
        }
        if (!marketPg.isNullOrBlank()) {
            intent.setPackage(marketPg)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    } catch (e: Exception) {
        if (marketPg.isNullOrBlank()) {
            ToastUtils.showLimited(ViewUtils.getString(R.string.user_never_install_market))
        }
        e.printStackTrace()
    }
}

/**
 * Builds a package:<packName> URI for the app-details settings screen. The result comes back to
 * onActivityResult under requestCode.
 */
fun goPermissionSetting(activity: Activity, packName: String, requestCode: Int) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri = Uri.fromParts("package", packName, null)
    intent.data = uri
    activity.startActivityForResult(intent, requestCode)
}

fun getOfficialVersion(activity: Activity, packName: String, downloadUrl: String) {
    try {
        val uri = Uri.parse("market://details?id=$packName")
        val it = Intent(Intent.ACTION_VIEW, uri)
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(it)
    } catch (e: Exception) {
        ToastUtils.showLimited(ViewUtils.getString(R.string.user_never_install_market))
        // 无市场, 跳转下载页面
        val uri = Uri.parse(downloadUrl)
        val it = Intent(Intent.ACTION_VIEW, uri)
        activity.startActivity(it)
        e.printStackTrace()
    }
}

/**
 *  跳转QQ讨论组
 * */
fun gotoQQGroup(activity: Activity, key: String) {
    // Checks that the client with this package id is installed before anything else. The key is
    // appended to FkConstants.QQ_CLIENT_URL to form the Intent data.
    val installed = AppUtils.isClientAvailable(activity, "com.tencent.mobileqq")
    if (installed) {
        val i = Intent()
        i.data = Uri.parse(FkConstants.QQ_CLIENT_URL + key)
        if (LhStringUtils.isBlank(key)) return
        activity.startActivity(i)
    } else {
        ToastUtils.showLimited(ViewUtils.getString(R.string.install_qq))
    }
}

/**
 * 跳转邮箱客户端协议
 * ACTION_SENDTO 唯一选中邮箱客户端
 */
fun gotoEmail(activity: Activity, emailText: String) {
    val intent: Intent
    val uri = Uri.parse(FkConstants.EMAIL_PREFIX_TYPE + emailText.trim { it <= ' ' })
    intent = Intent(Intent.ACTION_SENDTO, uri)
    // 邮箱
    intent.putExtra(Intent.EXTRA_EMAIL, emailText.trim { it <= ' ' })
    try {
        // If no mail client handles ACTION_SENDTO, the exception is caught and install_email is
        // shown.
        activity.startActivity(intent)
    } catch (e: Exception) {
        ToastUtils.showLimited(R.string.install_email)
    }
}

fun Context.gotoSearch(type: Int) {
    val intent = Intent(this, SearchActivity::class.java)
    intent.putExtras(bundleOf("search_type" to type))
    this.startActivity(intent)
}

/**
 * Does nothing while the activity is finishing. The board slides in with the bottom dialog
 * animations, which must be set right after startActivity to apply to this transition.
 */
fun gotoShareUrl(activity: Activity, url: String, title: String, description: String, cover: String = "") {
    if (activity.isFinishing) return
    val shareData = ShareData(url, title, description, cover)
    val intent = Intent(activity, LhShareBoard::class.java)
    intent.putExtras(bundleOf("share_data" to shareData))
    activity.startActivity(intent)
    activity.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
}

/**
 *  分享作品
 * */
fun gotoShareTemplate(activity: Activity?, videoId: String?, title: String?, cover: String?, description: String?, isGroup: Boolean = false, page: String = "") {
    // A null or finishing activity or a blank videoId ends the call without starting anything.
    // Null title, cover and description become empty strings in ShareTemplateData.
    if (activity == null || activity.isFinishing) return
    if (videoId.isNullOrBlank()) return
    val shareData = ShareTemplateData().apply {
        this.page = page
        this.videoId = videoId
        this.title = title ?: ""
        this.cover = cover ?: ""
        this.isGroup = isGroup
        this.description = description ?: ""
    }
    val intent = Intent(activity, IndividuationShareBoard::class.java)
    intent.putExtras(bundleOf("share_data" to shareData))
    activity.startActivity(intent)
    activity.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
}

/**
 *  分享视频
 * */
fun gotoShareVideo(activity: Activity?, videoId: String?, title: String?, cover: String?, description: String?, isGroup: Boolean = false, page: String = "", showDownload: Boolean = false) {
    if (activity == null || activity.isFinishing) return
    if (videoId.isNullOrBlank()) return
    // ShareVideoData also carries showDownload, which defaults to false here. It opens
    // LhShareBoard, while gotoShareTemplate opens IndividuationShareBoard.
    val shareData = ShareVideoData().apply {
        this.page = page
        this.title = title ?: ""
        this.cover = cover ?: ""
        this.videoId = videoId
        this.isGroup = isGroup
        this.showDownload = showDownload
        this.description = description ?: ""
    }
    val intent = Intent(activity, LhShareBoard::class.java)
    intent.putExtras(bundleOf("share_data" to shareData))
    activity.startActivity(intent)
    activity.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
}

fun gotoCustomShare(activity: Activity?, videoId: String?, title: String?, cover: String?, description: String?, shareVideoId: String, isShowLinkBtn: Boolean = false) {
    if (activity == null || activity.isFinishing) return
    if (videoId.isNullOrBlank()) return
    // The constructor receives the link-button flag, the video id and the separate shareVideoId.
    // page is always reset to an empty string.
    val shareData = ShareCustomData(isShowLinkBtn, videoId ?: "", shareVideoId).apply {
        this.page = ""
        this.title = title ?: ""
        this.cover = cover ?: ""
        this.description = description ?: ""
    }
    val intent = Intent(activity, LhShareBoard::class.java)
    intent.putExtras(bundleOf("share_data" to shareData))
    activity.startActivity(intent)
    activity.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
}

/**
 * 个性化分享视频
 */
fun gotoShareIndividuationVideo(activity: Activity?, videoId: String?, title: String?, cover: String?, description: String?, isGroup: Boolean = false, page: String = "", showDownload: Boolean = true, url: String?, direction: Int, isShowIndividuation: Boolean = false) {
    // Guards the same way as the other share helpers. It also attaches the current user from
    // AccountMgr, the url, direction and the individuation flag, and passes the data to
    // gotoInternalShareBoard instead of starting the board itself.
    if (activity == null || activity.isFinishing) return
    if (videoId.isNullOrBlank()) return
    val shareData = ShareVideoData().apply {
        this.page = page
        this.videoId = videoId
        this.title = title ?: ""
        this.cover = cover ?: ""
        this.isGroup = isGroup
        this.showDownload = showDownload
        this.description = description ?: ""
        this.url = url ?: ""
        this.userInfo = AccountMgr.getUserInfo()
        this.direction = direction
        this.isShowIndividuation = isShowIndividuation
    }
    gotoInternalShareBoard(activity, shareData)
}

/**
 * 分享板
 */
fun gotoInternalShareBoard(activity: Activity?, shareData: ShareData) {
    // A null activity skips both the start and the animation. Unlike the other share helpers,
    // isFinishing is not checked here. isShowMask is always true.
    activity?.run {
        startActivity(Intent(this, IndividuationShareBoard::class.java).apply {
            putExtras(bundleOf("share_data" to shareData, "isShowMask" to true))
        })
    }
    activity?.overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
}

/**
 * 播放视频
 */
fun openVideo(activity: Activity?, url: String?, title: String = "", cover: String = "", userInfo: UserInfo? = null) {
    // A finishing activity or a blank url returns early. A null activity passes the first check,
    // but activity?.run then starts nothing.
    if (activity != null && activity.isFinishing) return
    if (url.isNullOrBlank()) return
    val data = VideoData().apply {
        mUserInfo = userInfo
        this.url = url
        thumbnailUrl = cover
        this.title = title
    }
    activity?.run {
        startActivity(Intent(this, VideoPlayActivity::class.java).apply {
            // The key video_play_url holds the whole VideoData object, not a URL string.
            putExtras(bundleOf("video_play_url" to data))
        })
    }
    activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
}

/**
 *  跳转到主界面不在执行任物任务，跳转到新建任务
 */
fun gotoMainActivityWithType(context: Context?, typeEntity: BannerTypeData) {
    context?.run {
        val packageName = context.packageName
        // If the app counts as running, the banner is routed through gotoPage with an empty title.
        // Otherwise MainActivity is launched in a new task with the banner data as an extra, so it
        // can act on it after starting.
        val topActivity = AppUtils.isAppRunning(this, packageName)
        // app 已经运行则跳转到对应界面，否则跳转到mainActivity界面
        if (topActivity) {
            gotoPage(this, typeEntity, "")
        } else {
            val intent = Intent(this, MainActivity::class.java)
            // BannerTypeData must be Parcelable or Serializable for this putExtra overload to
            // compile.
            intent.putExtra(ValueOf.BannerType.GO_MAIN_EXTRA, typeEntity)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }
}

/**
 * 跳转到对应底部tab位置
 */
fun gotoMainActivityTab(context: Context?, tabIndex: Int) {
    // FLAG_ACTIVITY_NEW_TASK lets this run from any Context. FLAG_ACTIVITY_CLEAR_TOP removes
    // activities above an existing MainActivity, so that instance receives the tab index.
    context?.also {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(MainActivity.KEY_TAB_INDEX, tabIndex)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        it.startActivity(intent)
    }
}

/**
 * Same as gotoMainActivityTab but without FLAG_ACTIVITY_NEW_TASK, so callers should pass an
 * Activity context. guideType is -1 unless a guide is requested.
 */
fun gotoMainActivityTabNoNewTask(context: Context?, tabIndex: Int, guideType: Int = -1) {
    context?.also {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(MainActivity.KEY_TAB_INDEX, tabIndex)
        intent.putExtra(MainActivity.KEY_GUIDE_TYPE, guideType)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        it.startActivity(intent)
    }
}

fun h5ExtraOpenApp(activity: AppCompatActivity, data: H5Data) {
    // The mine page opens the mine tab, and competition works open MineCompetitionActivity with
    // the competition id. Any other type falls back to the home tab.
    when (data.type) {
        H5OpenActivity.PAGE_TYPE_MINE -> gotoMainActivityTab(activity, ValueOf.Main.TAB_INDEX_MINE)
        H5OpenActivity.PAGE_TYPE_COMPETITION_WORKS -> activity.start<MineCompetitionActivity>(MineCompetitionActivity.KEY_ID to data.competitionId)
        else -> gotoMainActivityTab(activity, ValueOf.Main.TAB_INDEX_HOME)
    }
}

fun goMineCompetitionActivity(context: Context?) {
    context?.startActivity(Intent(context, MineCompetitionActivity::class.java))
}

fun bannerClick(context: Context?, url: String?, h5Title: String?) {
    // The url argument holds banner JSON rather than a link. Malformed JSON is logged and becomes
    // null, which gotoPage ignores.
    val typeEntity: BannerTypeData? = try {
        Gson().fromJson(url, BannerTypeData::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
    gotoPage(context, typeEntity, h5Title)
}

fun gotoPageWithJson(context: Context?, json: String) {
    // A null parse result is dropped, so unparseable JSON starts nothing. Valid data is routed
    // with no H5 title.
    val typeEntity = JsonUtils.parseJson<BannerTypeData>(json, BannerTypeData::class.java)
    if (typeEntity != null) {
        gotoPage(context, typeEntity, null)
    }
}

fun gotoPage(context: Context?, typeEntity: BannerTypeData?, h5Title: String?) {
    // A null entity returns at once. A type that matches no branch also does nothing, because this
    // when has no else.
    typeEntity ?: return
    when (typeEntity.type) {
    // h5页面 / 发现详情页 / 作品详情 / 全部作品详情 / 会员特权
        ValueOf.BannerType.H5 -> {
            val linkUrl = typeEntity.linkUrl
            // A missing linkUrl or context skips the page. A null h5Title becomes an empty title.
            if (linkUrl != null && context != null) {
                context.gotoWebActivity(linkUrl, h5Title ?: "")
            }
        }
        ValueOf.BannerType.FIND_DETAIL -> {
            if (context != null) {
                val intent = Intent(context, FindDetail2Activity::class.java)
                intent.putExtras(bundleOf(FindDetail2Activity.ID_KEY to typeEntity.classifyID))
                context.startActivity(intent)
            }
        }
        ValueOf.BannerType.TEMPLATE_PREVIEW -> {
            // classifyID is converted to a string and used as the template id. This branch
            // dereferences context with !!, so it throws if context is null.
            val templateId = LhStringUtils.getString(typeEntity.classifyID)
            startTemplateDetailActivity(context!!, templateId = templateId)
        }
        ValueOf.BannerType.TEMPLATE_MORE -> {
            // Sends the GO_TEMPLATE close flag first, then posts BannerTemplate with the classify
            // id. Context is not used here, so this branch also runs with a null context.
            RxBus.getDefault().send(ValueOf.CloseFlag.GO_TEMPLATE)
            RxBus.getDefault().post(BannerTemplate(typeEntity.classifyID))
        }
        ValueOf.BannerType.PRIVILEGE ->
            if (context != null) {
                context.startActivity(Intent(context, MinePrivilegeActivity::class.java))
            }
    }
}

/**
 * Extras are added only when at least one pair is given. Each pair's value must be a type that
 * bundleOf accepts.
 */
inline fun <reified T : Context> Fragment.start(vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(activity, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivity(launchIntent)
}

/**
 * Same as the Fragment version, but the Intent is built from this Context.
 */
inline fun <reified T : Context> Context.start(vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(this, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivity(launchIntent)
}

/**
 * The result is delivered to this Fragment's onActivityResult under requestCode.
 */
inline fun <reified T : Context> Fragment.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(context, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivityForResult(launchIntent, requestCode)
}

/**
 * Same as the Fragment variant, with the result going to this activity.
 */
inline fun <reified T : Context> AppCompatActivity.startForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(this, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivityForResult(launchIntent, requestCode)
}

/**
 * Unlike startForResult, the target type is limited to AppCompatActivity subclasses.
 */
inline fun <reified T : AppCompatActivity> Fragment.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(context, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivityForResult(launchIntent, requestCode)
}

/**
 * Same as the Fragment variant, launched from this activity.
 */
inline fun <reified T : AppCompatActivity> AppCompatActivity.startActivityResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    val launchIntent = Intent(this, T::class.java)
    if (params.isNotEmpty()) {
        val bundle = bundleOf(*params)
        launchIntent.putExtras(bundle)
    }
    startActivityForResult(launchIntent, requestCode)
}

fun startCrop(activity: Activity, originalPath: String, w: Float, h: Float) {
    val options = UCrop.Options()
    // The toolbar, status bar and title colours come from the activity's theme attributes, so the
    // crop screen follows the current theme.
    val toolbar = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_toolbar_bg)
    val statusBar = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_status_color)
    val title = AttrsUtils.getTypeValueColor(activity, R.attr.picture_crop_title_color)
    options.run {
        setToolbarColor(toolbar)
        setStatusBarColor(statusBar)
        setToolbarWidgetColor(title)
    }
    val cropUri = if (PictureMimeType.isHttp(originalPath)) Uri.parse(originalPath) else Uri.fromFile(File(originalPath))
    // The output file goes in the cache directory, named with the current time in milliseconds
    // plus UCrop.OUT_PUT_FORMAT, so each crop gets a new file.
    val destinationUri = Uri.fromFile(File(activity.cacheDir, System.currentTimeMillis().toString() + UCrop.OUT_PUT_FORMAT))
    // The aspect ratio is w:h. For example, 16f and 9f give a 16:9 crop box. UCrop returns through
    // onActivityResult with UCrop.REQUEST_CROP, which onCropResult checks.
    UCrop.of(cropUri, destinationUri)
            .withAspectRatio(w, h)
            .withOptions(options)
            .start(activity)
}

fun onCropResult(requestCode: Int, resultCode: Int, data: Intent?, success: ((path: String) -> Unit) = {}) {
    // success runs only for RESULT_OK with UCrop's request code and non-null data. A missing
    // output URI would make the !! throw.
    if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
        success(UCrop.getOutput(data)!!.path)
    }
}

/**
 * Loads the bundled privacy page from the app assets, titled with the privacy string.
 */
fun Context.goPrivacy() {
    gotoWebActivity("file:///android_asset/PrivacyPolicy.html", getS(R.string.privacy))
}

fun Context.goTermsOfUse() {
    gotoWebActivity("file:///android_asset/TermsOfUse.html", getS(R.string.terms_of_use))
}

/**
 * Delegates to goTermsOfUse, so both helpers open the same asset page.
 */
fun Context.goJalvetecProtocol() {
    goTermsOfUse()
}
