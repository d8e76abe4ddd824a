/*
 * Shows a lesson's introduction web page inside a WebView. init first reads the lesson id and
 * builds the page URL, then configures the WebView and loads that URL. Every load goes through
 * webLoad, which hides the state layout, shows the loading animation, resets cookies and injects
 * the account cookie for hosts under the feedback domain. The client callbacks hide the animation
 * when a page finishes and switch to the no-network view on main-frame errors, whose refresh
 * button reloads the intro URL. The host screen can use canGoBack and goBack for in-page history.
 */
package com.jalvetec.smartoon.ui.college

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger

class LessonsIntroFragment: BaseFragment<BasePresenter>() {

    companion object {
        const val LESSONS_ID = "lessons_id"
    }

    /**
     * Empty until initData fills it from the LESSONS_ID argument.
     */
    private var lessonsId: String = ""
    /**
     * Built once in initData; the refresh button reloads this URL rather than the last page
     * visited.
     */
    private var introUrl: String = ""

    override fun getResId(): Int {
        return R.layout.fragment_lessons_intro
    }

    /**
     * Order matters: initWebView ends by loading introUrl, so initData has to set it first.
     */
    override fun init(savedInstanceState: Bundle?) {
        initData(savedInstanceState)
        initWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is taken out of its parent before destroy, and only when both views are
        // found.
        if(mRootView.findViewById<FrameLayout>(R.id.root_layout) != null && mRootView.findViewById<WebView>(R.id.web_view) != null) {
            val webView = mRootView.findViewById<WebView>(R.id.web_view)
            mRootView.findViewById<FrameLayout>(R.id.root_layout)!!.removeView(webView)
            webView?.destroy()
        }
    }

    fun canGoBack(): Boolean = mRootView.findViewById<WebView>(R.id.web_view)!!.canGoBack()

    fun goBack() {
        mRootView.findViewById<WebView>(R.id.web_view)!!.goBack()
    }

    private fun initData(savedInstanceState: Bundle?) {
        // If the key is missing, getString returns null and toString turns it into the text
        // "null"; a missing arguments bundle throws.
        lessonsId = arguments!!.getString(LESSONS_ID).toString()
        introUrl = getRealUrl(lessonsId)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        if (AppUtils.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        mRootView.findViewById<WebView>(R.id.web_view)!!.isVerticalScrollBarEnabled = false
        mRootView.findViewById<WebView>(R.id.web_view)!!.isHorizontalScrollBarEnabled = false
        val webSettings = mRootView.findViewById<WebView>(R.id.web_view).settings
        webSettings.javaScriptEnabled = true
        //设置UA 用于区分环境
        webSettings.userAgentString = "os=Android" + AppUtils.getSdkVersion() +
                ";appVersion=" + AppUtils.getAppVersionName() +
                ";device=" + AppUtils.getDeviceName()
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        // With LOAD_NO_CACHE, every load goes to the network even though the app cache is enabled.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.displayZoomControls = false
        webSettings.defaultTextEncodingName = "utf-8"
        mRootView.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from navigating on its own, so each followed link
            // passes through webLoad, which reinjects cookies. A blank url is parsed as
            // FkConstants.EMPTY, and links whose scheme equals EMAIL_PREFIX_TYPE load nothing.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Logger.t(TAG).d("shouldOverrideUrlLoading : ")
                val uri = Uri.parse(if (LhStringUtils.isBlank(url)) FkConstants.EMPTY else url)

                val type = uri.scheme
                if (TextUtils.equals(FkConstants.EMAIL_PREFIX_TYPE, type)) {
                } else {
                    webLoad(url)
                }
                return true
            }

            // Runs for every finished page, including pages that failed, so the animation never
            // stays up after a load ends.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Logger.t(TAG).d("onPageFinished : " + LhStringUtils.getString(url))
                mRootView.findViewById<LottieAnimationView>(R.id.load_lottie).setVisible(false)
            }

            // On M and later, only failures of the main document show the no-network view; errors
            // in subresources leave the page in place.
            @RequiresApi(api = Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Logger.t(TAG).d("onReceivedError VERSION_CODES.M : " + request.isForMainFrame)
                if (request.isForMainFrame) {
                    mRootView.findViewById<StateLayout>(R.id.web_state_layout)!!.showNoNetworkView()
                    mRootView.findViewById<LottieAnimationView>(R.id.load_lottie).setVisible(false)
                }
            }

            // Returns early on M and later, so each error is handled once, by the request-based
            // overload above.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Logger.t(TAG).d("onReceivedError : ")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                mRootView.findViewById<StateLayout>(R.id.web_state_layout)!!.showNoNetworkView()
                mRootView.findViewById<LottieAnimationView>(R.id.load_lottie).setVisible(false)
            }

        }
        mRootView.findViewById<WebView>(R.id.web_view).webChromeClient = object : WebChromeClient() {
            // The JS alert is shown as a native dialog, but result is confirmed at once, so page
            // script continues before the user taps the button.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(context!!)
                        .setMessage(message)
                        .setPositiveButton(R.string.sure.getS(), null)
                        .setCancelable(false)
                        .create()
                        .show()
                result.confirm()
                return true
            }
        }
        mRootView.findViewById<StateLayout>(R.id.web_state_layout)!!.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                webLoad(introUrl)
            }

            override fun loginClick() {

            }
        })
        webLoad(introUrl)
    }

    /**
     * url!! throws on null while the log message is being built.
     */
    private fun webLoad(url: String?) {
        mRootView.findViewById<StateLayout>(R.id.web_state_layout)!!.hide()
        mRootView.findViewById<LottieAnimationView>(R.id.load_lottie).setVisible(true)
        Logger.t(TAG).d("WebView.loadUrl : " + url!!)
        if(mRootView.findViewById<WebView>(R.id.web_view) != null) {
            // The same adjusted URL is used for cookie matching and for loading, so the two always
            // agree.
            val loadUrl = LhStringUtils.remedyUrlHttp(url)
            loadCookie(loadUrl)
            mRootView.findViewById<WebView>(R.id.web_view).loadUrl(loadUrl)
        }
    }

    /**
     * Clears all session and persistent cookies before each load. Afterwards only the account
     * cookie is set, and only for matching hosts.
     */
    private fun loadCookie(url: String) {
        //webView网页中的cookie注入
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookies { }
        cookieManager.removeAllCookies { }
        if (isCookieDomainUrl(url)) {
            val cookieStr = AccountUtils.getCookieString() + ";Domain=" + UrlHelper.getFeedbackDomain() + ";Path= /"
            cookieManager.setCookie(url, cookieStr)
        }
        //同步
        cookieManager.flush()
    }

    /**
     * Example: a domain of ".example.com" trims to "example.com"; the host "m.example.com" matches
     * by suffix, but "badexample.com" does not, because the suffix needs a leading dot. A URL
     * without a host, or an empty domain, gives false.
     */
    private fun isCookieDomainUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        val domain = "${UrlHelper.getFeedbackDomain()}".trim().trimStart('.')
        if (domain.isEmpty()) return false
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }

    private fun getRealUrl(id: String): String {
        // Example: id "42" gives the college base URL plus "/app/college/introduction?id=42"; the
        // id is not URL-encoded.
        return UrlHelper.getLessonCollegeUrl() + "/app/college/introduction?id=$id"
    }
}
