/*
 * Hosts a login page in a WebView and returns the access token it finds to the calling activity.
 * The page URL comes from the WEB_URL extra. Every navigation the page starts is caught and
 * reloaded through webLoad. onPageFinished checks each loaded URL against the login address, and a
 * match ends the activity via goBack: RESULT_OK when a token follows "access_token=",
 * RESULT_CANCELED otherwise. A StateLayout covers the page with a no-network view on main-frame
 * errors, and its refresh button reloads the starting URL.
 */
package com.jalvetec.smartoon.ui.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_web.*

class AuthWebView : BaseActivity<BasePresenter>() {

    // Read lazily on first use from initWebView; a missing extras bundle throws at the !! before
    // anything loads.
    private val mUrl by lazy {
        intent.extras!!.getString(WEB_URL)
    }

    override fun init(savedInstanceState: Bundle?) {
        initWebView()
    }

    private fun initWebView() {
        // Refresh always reloads the starting URL, not the page that failed, and webLoad hides the
        // error view first.
        web_state_layout.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                webLoad(mUrl)
            }

            override fun loginClick() {}
        })

        web_webview.requestFocusFromTouch()
        val webSetting = web_webview.settings
        webSetting.javaScriptEnabled = true
        // Remote inspection of page content is switched on only for debug builds.
        if (AppUtils.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        webSetting.databaseEnabled = true
        webSetting.domStorageEnabled = true
        webSetting.displayZoomControls = false
        webSetting.defaultTextEncodingName = "utf-8"

        web_webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Every page start shows the loading dialog; onPageFinished and both
                // onReceivedError overloads hide it.
                showLoadingDialog(cancelCancel = true)
            }

            // Returning true stops the WebView from following the link itself, so every navigation
            // goes through webLoad and its remedyUrlHttp rewrite.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                webLoad(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingDialog()
                // Only the part before "access_token=" is logged, so the token never reaches the
                // log.
                Logger.t(TAG).d("onPageFinished : ${LhStringUtils.getString(url.substringBefore("access_token="))}")
                // The login page redirects back with the access token appended to the URL
                if (url.startsWith("http://login.service.example/login")) {
                    // For a URL ending "x=1&access_token=abc", the split gives ["…x=1&", "abc"]
                    // and the token is "abc". With no marker the list has one element and the
                    // cancel branch runs.
                    val token = url.split("access_token=")
                    if (token.size > 1) {
                        val tk = token[1]
                        goBack(tk)
                    } else {
                        toastS("get Token Failure")
                        goBack(null)
                    }
                }
            }

            // On API 23 and above, only a failing main-frame request shows the no-network view;
            // failed sub-resources just hide the dialog.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Logger.t(TAG).d("onReceivedError VERSION_CODES.M : ${request.isForMainFrame}")
                hideLoadingDialog()
                if (request.isForMainFrame) {
                    findViewById<StateLayout>(R.id.web_state_layout).showNoNetworkView()
                }
            }

            // On M and above this older overload only hides the dialog and leaves the view to the
            // request-based overload above; below M it always shows the no-network view.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Logger.t(TAG).d("onReceivedError : ")
                hideLoadingDialog()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                } else {
                    findViewById<StateLayout>(R.id.web_state_layout).showNoNetworkView()
                }
            }
        }

        webLoad(mUrl)
    }

    override fun getResId(): Int {
        return R.layout.activity_web
    }

    // The "token" extra is always set, even as null. The result code depends only on whether the
    // token is null, and the activity finishes in both cases.
    fun goBack(token: String?) {
        val intent = Intent()
        intent.putExtra("token", token)
        if (token != null) {
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    // Hides the state layout so a reload clears any error view. url must be non-null because of
    // the !!. If the WebView is not found, the method returns without loading.
    private fun webLoad(url: String?) {
        web_state_layout.hide()
        Logger.t(TAG).d("WebView.loadUrl : " + url!!.substringBefore("access_token="))
        val wb = web_webview ?: return
        val remedyUrl = LhStringUtils.remedyUrlHttp(url)
        wb.loadUrl(remedyUrl)
    }
}
