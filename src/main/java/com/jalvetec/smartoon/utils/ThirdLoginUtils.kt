/*
 * Wraps third-party sign-in with Google, Facebook and Instagram, and hands every outcome to four
 * callbacks that the host registers up front. A login starts with one of the loginWith methods.
 * Each of them launches another screen, so the host activity must pass the result back through
 * handleGoogleInResult, handleFacebookInResult or handleInstagramToken. A successful login always
 * ends as a string map with the keys usid, name, platform, iconurl and gender. setCallback must
 * run before any login, because the callbacks are lateinit and reading an unset one throws.
 */
package com.jalvetec.smartoon.utils

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.ui.web.AuthWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ThirdLoginUtils {

    companion object {
        /**
         * Platform codes tag each callback, so a single listener can tell which login answered.
         */
        val TYPE_GOOGLE = 1
        val TYPE_FACEBOOK = 2
        val TYPE_INSTAGRAM = 3
        val TYPE_TIWTTER = 4

        /**
         * Request codes that the host matches in onActivityResult to know which handler should
         * receive the data.
         */
        val REQUEST_GOOGLE = 9490
        val REQUEST_INS = 24977

        /**
         * Maps a platform code to the string stored under the platform key. TYPE_TIWTTER has no
         * branch, so passing 4 gives the fallback string, the same as any unknown code.
         */
        fun getPlatfromName(type: Int): String {
            return when (type) {
                TYPE_GOOGLE -> "google"
                TYPE_FACEBOOK -> "facebook"
                TYPE_INSTAGRAM -> "instagram"
                else -> "Unknow"
            }
        }
    }

    private lateinit var mFacebookMgr: CallbackManager
    private lateinit var callback_success: (Int, Map<String, String>) -> Unit
    private lateinit var callback_failure: (Int, String) -> Unit
    private lateinit var callback_cacnel: (Int) -> Unit
    /**
     * Invoked on Facebook success before the profile lookup, which may wait for some time.
     */
    private lateinit var callback_loading: () -> Unit

    fun setCallback(
        success: (Int, Map<String, String>) -> Unit,
        failure: (Int, String) -> Unit,
        cancel: (Int) -> Unit,
        loading: () -> Unit
    ) {
        callback_success = success
        callback_failure = failure
        callback_cacnel = cancel
        callback_loading = loading
    }

    /**
     * Creates a new callback manager on each call and registers a callback that unregisters itself
     * after success, cancel or error, so repeated logins don't pile up listeners.
     */
    fun loginWithFacebook(activity: Activity) {
        mFacebookMgr = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(mFacebookMgr, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                callback_loading()
                handleFacebookAccount(loginResult)
                LoginManager.getInstance().unregisterCallback(mFacebookMgr)
            }

            override fun onCancel() {
                callback_cacnel(TYPE_FACEBOOK)
                LoginManager.getInstance().unregisterCallback(mFacebookMgr)
            }

            override fun onError(exception: FacebookException?) {
                callback_failure(TYPE_FACEBOOK, exception?.localizedMessage ?: "unknow")
                LoginManager.getInstance().unregisterCallback(mFacebookMgr)
            }
        })
        // Only public_profile is requested. The result comes back through the host's
        // onActivityResult and reaches the callback only via handleFacebookInResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, arrayListOf("public_profile"))
    }

    /**
     * Opens AuthWebView on the authorize page, and its result returns under REQUEST_INS.
     */
    fun loginWithInstagram(activity: AppCompatActivity) {
        val intent = Intent(activity, AuthWebView::class.java)
        intent.putExtras(bundleOf("web_url" to "https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://login.example/login/instagram&response_type=token"))
        activity.startActivityForResult(intent, REQUEST_INS)
    }

    /**
     * Looks up the user through the common Retrofit client. A meta code of 200 builds the user
     * map. Any other code, or an error in the request, goes to the failure callback with the
     * Instagram code.
     */
    fun handleInstagramToken(token: String) {
        RetrofitMgr.commonRetrofit
                .create(JalveTecApi.UserApi::class.java)
                .getInstrgamUserInfo("https://api.instagram.com/v1/users/self/?access_token=$token")
                .schedule()
                .subscribe({
                    if (it.meta.code == 200) {
                        val userBean = mapOf(
                                "usid" to it.data.id,
                                "name" to it.data.username,
                                "platform" to getPlatfromName(TYPE_INSTAGRAM),
                                "iconurl" to it.data.profile_picture,
                                "gender" to "")
                        callback_success(TYPE_FACEBOOK, userBean)
                    }else{
                        callback_failure(TYPE_INSTAGRAM, "获取用户信息失败")
                    }
                }, {
                    callback_failure(TYPE_INSTAGRAM, "获取token失败${it.message}")
                })
    }

    /**
     * A null LoginResult fails at once. Right after login, Profile may not be loaded yet. In that
     * case this asks for a fetch, sleeps ten seconds on an io thread, then calls itself again on
     * the main thread. These rounds repeat until a profile is present.
     */
    private fun handleFacebookAccount(account: LoginResult?) {
        if (account != null) {
            val profile = Profile.getCurrentProfile()
            //为空代表还没获取到属性
            if (profile == null) {
                Profile.fetchProfileForCurrentAccessToken()
                Observable.just(true)
                        .map {
                            //等待10s后重新检查资料
                            Thread.sleep(10 * 1000)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            handleFacebookAccount(account)
                        }, {
                            callback_failure(TYPE_FACEBOOK, "Account为空")
                            it.printStackTrace()
                        })
            } else {
                val userBean = mapOf(
                        "usid" to profile.id,
                        "name" to profile.name,
                        "platform" to getPlatfromName(TYPE_FACEBOOK),
                        "iconurl" to profile.getProfilePictureUri(250, 250).toString(),
                        "gender" to "")
                callback_success(TYPE_FACEBOOK, userBean)
            }
        } else {
            callback_failure(TYPE_FACEBOOK, "Account为空")
        }
    }

    /**
     * Shared by both Google paths, the cached account and the sign-in intent. id and displayName
     * are asserted non-null, while a missing photo becomes an empty iconurl.
     */
    private fun handleGoogleAccount(account: GoogleSignInAccount?) {
        if (account != null) {
            val userBean = mapOf(
                    "usid" to account.id!!,
                    "name" to account.displayName!!,
                    "platform" to getPlatfromName(TYPE_GOOGLE),
                    "iconurl" to if (account.photoUrl != null) account.photoUrl.toString() else "",
                    "gender" to "")
            callback_success(TYPE_GOOGLE, userBean)
        } else {
            callback_failure(TYPE_GOOGLE, "Account为空")
        }
    }

    fun loginWithGoogle(activity: Activity) {
        // A previously signed-in account is reused at once, with no UI shown. Only when there is
        // none does the sign-in screen launch under REQUEST_GOOGLE, which also requests the email.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            handleGoogleAccount(account)
        } else {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            val client = GoogleSignIn.getClient(activity, options)
            val intent = client.signInIntent
            activity.startActivityForResult(intent, REQUEST_GOOGLE)
        }
    }

    /**
     * getResult throws ApiException when sign-in fails or is dismissed, and that is reported as a
     * Google failure with the exception's message.
     */
    fun handleGoogleInResult(data: Intent?) {
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = task.getResult(ApiException::class.java)
            handleGoogleAccount(account)
        } catch (e: ApiException) {
            callback_failure(TYPE_GOOGLE, e.localizedMessage)
        }
    }

    /**
     * Forwards the activity result to the Facebook manager, which then fires the registered
     * callback. The call is ignored if loginWithFacebook never ran, because the manager would
     * still be uninitialized.
     */
    fun handleFacebookInResult(request: Int, resultCode: Int, data: Intent?) {
        if (::mFacebookMgr.isInitialized) {
            mFacebookMgr.onActivityResult(request, resultCode, data)
        }
    }

}
