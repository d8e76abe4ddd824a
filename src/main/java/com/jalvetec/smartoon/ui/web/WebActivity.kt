/*
 * A general in-app browser, opened with the WEB_URL, WEB_TITLE and WEB_SHOW_SHARE extras. init
 * calls initData, initView, initWebView and initOtherView in that order: the extras must be read
 * before the title bar and WebView use them, and subclasses hook in last. Every navigation passes
 * through the overridable webLoad, which rewrites the URL, resets the cookie store, refills it
 * from the account and then loads. Page JavaScript reaches the app through JsInterface, registered
 * as "android". Two of its paths start activities whose results return in onActivityResult: the
 * image picker answers the pending file-chooser callback, and a successful login reloads a page.
 * Back steps through WebView history before leaving.
 */
package com.jalvetec.smartoon.ui.web

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.JsonUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.competition.CompetitionHomeActivity
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.utils.gotoMainActivityTab
import com.jalvetec.smartoon.utils.gotoShareUrl
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_web.*

const val WEB_URL = "web_url"

/**
 * Extra key for an optional fixed title; initData reads it through the same literal string.
 */
const val WEB_TITLE = "web_title"

/**
 * Extra key for a Boolean. When it is true the share icon stays visible and handleUrlParams no
 * longer changes it.
 */
const val WEB_SHOW_SHARE = "web_show_share"

open class WebActivity : BaseActivity<IBasePresenter>() {
    /**
     * Holds the WebView's chooser callback from onShowFileChooser until onActivityResult answers
     * it. It is then cleared so the callback is answered only once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the image picker, kept apart from REQUEST_LOGIN so onActivityResult can
     * tell the two results apart.
     */
    private val OPEN_IMG = 0

    protected var mIsShowShare = false

    protected override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
    }

    protected var mUrl: String? = null
    private var mTitle: String? = null
    /**
     * Uses the extra title when it is not blank, otherwise the title of the page currently loaded.
     */
    private val curTitle: String?
        get() = if (!LhStringUtils.isBlank(mTitle)) mTitle else webTitle

    private val webTitle: String
        get() = web_webview.title

    override fun init(savedInstanceState: Bundle?) {
        initData()
        initView()
        initWebView()
        initOtherView(savedInstanceState)
    }

    private fun initData() {
        // All three extras come from the same bundle, so a missing bundle throws here.
        mUrl = intent.extras!!.getString("web_url")
        mTitle = intent.extras!!.getString("web_title")
        mIsShowShare = intent.extras!!.getBoolean("web_show_share", false)
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        val titleTv = findViewById<TextView>(R.id.title_bar_title_tv)
        // A middle ellipsis keeps both the start and the end of long page titles readable.
        titleTv.ellipsize = TextUtils.TruncateAt.MIDDLE
        if (mIsShowShare) {
            val share = findViewById<ImageView>(R.id.title_bar_share)
            share.visibility = View.VISIBLE
        }
        // The listener is attached even when the icon starts hidden, because handleUrlParams can
        // show it later. It shares the URL currently displayed, not the starting URL.
        findViewById<ImageView>(R.id.title_bar_share).setOnClickListener { v ->
            gotoShareUrl(this@WebActivity, web_webview.url,
                    CompetitionMgr.getShareTitle(),
                    CompetitionMgr.getShareDescription())
        }
    }

    inner class JsInterface {

        @JavascriptInterface
        fun closePage() {
            finish()
        }

        @JavascriptInterface
        fun showLogin(nextUrl: String) {
            // Stored so onActivityResult can load this page once the REQUEST_LOGIN result is
            // RESULT_OK.
            mLoginNextUrl = nextUrl
            startActivityForResult(Intent(this@WebActivity, LoginActivity::class.java), REQUEST_LOGIN)
        }

        @JavascriptInterface
        fun showPersonalCenter() {
            gotoMainActivityTab(this@WebActivity, ValueOf.Main.TAB_INDEX_MINE)
        }

        @JavascriptInterface
        fun showCompetitionHome() {
            startActivity(Intent(this@WebActivity, CompetitionHomeActivity::class.java))
        }

        @JavascriptInterface
        fun showCompetitionWorkList(id: String) {
            Logger.t(TAG).d("showCompetitionWorkList " + id)
            val intent = Intent(this@WebActivity, MineCompetitionActivity::class.java)
            intent.putExtras(bundleOf(MineCompetitionActivity.KEY_ID to id))
            startActivity(intent)
        }

        /**
         * data must be JSON with the VoteData fields. If parsing yields null, nothing happens. A
         * null or empty nickname becomes "" in the share title, and the thumbnail is resolved
         * through getRealUrl.
         */
        @JavascriptInterface
        fun showCompetitionVote(data: String) {
            Logger.t(TAG).d("showCompetitionVote :$data ")
            val voteData = JsonUtils.parseJson<VoteData>(data, VoteData::class.java)
            if (voteData != null) {
                gotoShareUrl(this@WebActivity, voteData.url,
                        CompetitionMgr.getShareCanvassTitle(if (voteData.nickname == null || voteData.nickname.isEmpty()) "" else voteData.nickname),
                        CompetitionMgr.getShareCanvassDesc(),
                        voteData.workThumbnailUrl.getRealUrl())
            }
        }

        @JavascriptInterface
        fun shareUrl(url: String, cover: String, title: String, des: String) {
            gotoShareUrl(this@WebActivity, url, title, des, cover)
        }

        /**
         * Shape of the vote JSON; only url is non-nullable.
         */
        inner class VoteData(val nickname: String?, val workThumbnailUrl: String?, val url: String)
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        val stateLayout = findViewById<StateLayout>(R.id.web_state_layout)
        stateLayout.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                webLoad(mUrl)
            }

            override fun loginClick() {

            }
        })


        web_webview.requestFocusFromTouch()
        web_webview.isVerticalScrollBarEnabled = false
        web_webview.isHorizontalScrollBarEnabled = false

        val ws = web_webview.settings
        ws.javaScriptEnabled = true
        // Replaces the whole default user agent with a shape like
        // "os=Android<sdk>;appVersion=<name>;device=<device>". No separator follows "os=Android".
        ws.userAgentString = StringBuilder("os=Android").append(AppUtils.getSdkVersion())
                .append(";appVersion=").append(AppUtils.getAppVersionName())
                .append(";device=").append(AppUtils.getDeviceName())
                .toString()
        // Together with loadWithOverviewMode, a page that sets a wide viewport is zoomed out to
        // fit the screen width.
        ws.useWideViewPort = true
        ws.loadWithOverviewMode = true
        ws.allowFileAccess = true
        ws.setAppCacheEnabled(true)
        // Despite the app cache being enabled, LOAD_NO_CACHE makes every load fetch from the
        // network.
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
        //混合模式(同时加载http和https)
        ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        if (AppUtils.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        //开启 database storage API 功能
        ws.databaseEnabled = true
        //开启 DOM storage API 功能
        ws.domStorageEnabled = true
        ws.displayZoomControls = false
        ws.defaultTextEncodingName = "utf-8"//设置编码格式
        web_webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs on every page start, so an isShare parameter on any page in the session can
                // change the share icon.
                handleUrlParams(url)
                showLoadingDialog(cancelCancel = true)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Logger.t(TAG).d("shouldOverrideUrlLoading : ")
                // A null or blank URL is parsed as the empty constant. Links whose scheme equals
                // EMAIL_PREFIX_TYPE are dropped: true is returned and nothing loads. Every other
                // link is reloaded through webLoad, which resets cookies first.
                val uri = Uri.parse(if (LhStringUtils.isBlank(url)) FkConstants.EMPTY else url)
                val scheme = uri.scheme
                if (!TextUtils.equals(FkConstants.EMAIL_PREFIX_TYPE, scheme)) {
                    webLoad(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingDialog()
                Logger.t(TAG).d("onPageFinished : " + LhStringUtils.getString(url))
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError) {
                super.onReceivedError(view, request, error)

                Logger.t(TAG).d("onReceivedError VERSION_CODES.M : " + request.isForMainFrame)
                hideLoadingDialog()
                if (request.isForMainFrame) {
                    findViewById<StateLayout>(R.id.web_state_layout).showNoNetworkView()
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Logger.t(TAG).d("onReceivedError : ")
                hideLoadingDialog()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    return
                }
                findViewById<StateLayout>(R.id.web_state_layout).showNoNetworkView()
            }

        }


        web_webview.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                // Once there is history, the page title wins unless it is blank. On the first page
                // the extra title wins. Example: with extra "Rules", the first page "Home" shows
                // "Rules"; a link to "Detail" shows "Detail".
                if (view.canGoBack()) {
                    setTitle(if (LhStringUtils.isBlank(title)) mTitle else title)
                } else {
                    setTitle(if (!LhStringUtils.isBlank(mTitle)) mTitle else title)
                }
            }

            // Always opens an image picker and ignores fileChooserParams. Returning true commits
            // to answering filePathCallback, which onActivityResult does for OPEN_IMG.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                                           fileChooserParams: FileChooserParams): Boolean {
                Logger.t(TAG).d("onShowFileChooser : ")
                mFilePathCallback = filePathCallback
                val chooserIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                chooserIntent.type = "image/*"
                startActivityForResult(chooserIntent, OPEN_IMG)
                return true
            }

            // Shows the message in a native dialog but confirms the JsResult at once, so page
            // script continues without waiting for the user to press OK.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val builder = AlertDialog.Builder(this@WebActivity)
                builder.setMessage(message)
                        .setPositiveButton(getS(R.string.sure), null)
                builder.setCancelable(false)
                builder.create().show()
                result.confirm()
                return true
            }
        }
        // Downloads are handed to whichever app handles ACTION_VIEW for the URL; an unsupported
        // scheme makes startActivity throw.
        web_webview.setDownloadListener { url, _, _, _, _ ->
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        webLoad(mUrl)

        // Page script reaches the JsInterface methods through the name "android", for example
        // android.closePage().
        web_webview.addJavascriptInterface(JsInterface(), "android") // 添加js回调接口

    }

    /**
     * Splits the whole URL on "&" and each piece on "=", keeping only pieces with exactly two
     * parts. In "…/p?a=1&isShare=1" the second piece matches and shows the icon. A first parameter
     * stays joined to the path, as in "…/p?isShare=1", so its key is not "isShare". Any value
     * other than "1" hides the icon.
     */
    private fun handleUrlParams(url: String?) {
        if (null != url) {
            val params = url.split("&")
            for (param in params) {
                val kv = param.split("=")
                if (kv.size == 2) {
                    when (kv[0]) {
                        "isShare" -> {
                            if (!mIsShowShare) {
                                val show = kv[1] == "1"
                                findViewById<ImageView>(R.id.title_bar_share).setVisible(show)

                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setTitle(title: String?) {
        findViewById<TextView>(R.id.title_bar_title_tv).text = LhStringUtils.getString(title)
    }


    /**
     * Open so subclasses can change how pages load. It hides the error view, requires a non-null
     * url (!!), rewrites the URL with remedyUrlHttp and installs cookies for it before loading.
     */
    protected open fun webLoad(url: String?) {
        findViewById<StateLayout>(R.id.web_state_layout).hide()
        Logger.t(TAG).d("WebView.loadUrl : ${url!!}")
        if (web_webview != null) {
            val Surl = LhStringUtils.remedyUrlHttp(url)
            loadCookie(Surl)
            web_webview.loadUrl(Surl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful pick with data passes a one-element array holding the chosen Uri. Cancel or
        // missing data passes null, which releases the page's chooser. In both cases the stored
        // callback is cleared.
        if (requestCode == OPEN_IMG) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                if (mFilePathCallback != null) {
                    val results = arrayOf(data.data)
                    mFilePathCallback?.onReceiveValue(results)
                    mFilePathCallback = null
                }
            } else {
                if (mFilePathCallback != null) {
                    mFilePathCallback?.onReceiveValue(null)
                }
                mFilePathCallback = null
            }
        }
        // An empty mLoginNextUrl reloads the current page. Going through webLoad installs the
        // cookies that now carry the new login.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            val nextUrl = if (LhStringUtils.isEmpty(mLoginNextUrl)) {
                web_webview.url
            } else {
                mLoginNextUrl
            }
            webLoad(nextUrl)
        }

    }


    /**
     * Clears session and persistent cookies, then sets a domain cookie and a default "Path= /"
     * when the account map has no path key. Each account entry is then set as key=value, and flush
     * writes the store to disk. The url argument is only logged.
     */
    private fun loadCookie(url: String?) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookies { }
        cookieManager.removeAllCookies { }
        cookieManager.setCookie(".appsite.example", "Domain=" + UrlHelper.getFeedbackDomain())
        val map = AccountUtils.getCookieMap2()
        // Keys are lower-cased so "Path" or "PATH" also counts as a path entry and suppresses the
        // default.
        val keys = map.keys.map {
            it.toLowerCase()
        }
        if (!keys.contains("path")) {
            cookieManager.setCookie(".appsite.example", "Path= /")
        }

        run {
            val it = map.entries.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                val key = entry.key
                val value = entry.value
                Logger.t(TAG).d(" key $key")
                cookieManager.setCookie(".appsite.example", "$key=$value")
            }
        }


        cookieManager.flush()
        Logger.t(TAG).d("loadCookie : $url")

    }

    /**
     * Back first walks the WebView's own history and leaves the activity only from the first page.
     */
    override fun onBackPressed() {
        quitWeb()
    }

    private fun quitWeb() {
        if (web_webview.canGoBack()) {
            web_webview.goBack()
        } else {
            handleWebNotCanBack()
        }
    }

    private fun handleWebNotCanBack() {
        super.onBackPressed()
    }

    /**
     * The WebView is hidden and detached from its parent before destroy, and only when both views
     * were found.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (web_root_layout != null && web_webview != null) {
            web_webview.setVisible(false)
            web_root_layout.removeView(web_webview)
            web_webview.destroy()
        }
    }


    private fun addCloseBtn() {

    }

    protected open fun initOtherView(savedInstanceState: Bundle?) {

    }

    /**
     * Request code for LoginActivity. An empty mLoginNextUrl makes a successful login reload the
     * current page.
     */
    val REQUEST_LOGIN = 4689
    var mLoginNextUrl = ""

    override fun getResId(): Int {
        return R.layout.activity_web
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    private val ICON_CLOSE_W = 16f
}
