/*
 * Shows a web page and, when its URL contains the offline-activity URL, adds a share button and a
 * bottom bar with consult and sign-up buttons. collegeData is read from the intent in
 * initOtherView before the bar is built, and every later step reads it. Sign-up goes from the
 * button to a login check, then to the sign-up screen. Both screens' results come back through
 * onActivityResult, which refetches or updates collegeData and restyles the button.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.pressColor
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.web.WebActivity
import com.jalvetec.smartoon.utils.ShareOfflineData
import com.jalvetec.smartoon.utils.gotoInternalShareBoard
import com.jalvetec.smartoon.utils.gotoMQKefuMM
import com.jalvetec.smartoon.utils.shareTitle
import io.reactivex.schedulers.Schedulers

class OfflineWebActivity : WebActivity() {
    private lateinit var collegeData : CollegeItemData
    /**
     * Request code that tells the sign-up screen's result apart from
     * LessonsDetailActivity.LOGIN_REQUEST_CODE in onActivityResult.
     */
    val CODE_SIGNUP = 5153

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.applyRxBus = true
    }

    override fun initOtherView(savedInstanceState: Bundle?) {
        super.initOtherView(savedInstanceState)
        // The cast throws if the "data" extra is missing or is not a CollegeItemData, so callers
        // must always supply it.
        collegeData = intent.getSerializableExtra("data") as CollegeItemData
        var url = mUrl
        // A null mUrl counts as no match, so the page then gets neither the bar nor the share
        // button.
        if (url?.contains(UrlHelper.offlineUrl) == true){
            inflateOfflineView()
            findViewById<ImageView>(R.id.title_bar_share).setVisible(true)
            findViewById<ImageView>(R.id.title_bar_share).click {
                // Share data is built at click time, so it uses collegeData as it is then,
                // including data refetched after login.
                var shareData = ShareOfflineData()
                shareData.actId = collegeData.id
                shareData.shareUrl = UrlHelper.getOfflineActivityUrl(collegeData.id)
                // Falls back to an empty title when shareTitle returns null.
                shareData.title = shareTitle(collegeData.name.getReal()) ?: ""
                shareData.description = R.string.offline_share.getS()
                shareData.cover = collegeData.coverPicture.getRealUrl()
                gotoInternalShareBoard(this,shareData)
            }
        }
    }

    private fun inflateOfflineView(){
        // Inflated without a parent, so its layout params come only from those given to addView
        // below.
        val view = layoutInflater.inflate(R.layout.other_web_layout, null)
        val dp10 = 10f.dip2px()
        // Only the bottom padding is replaced, set to 10dp; the other sides keep their layout
        // values.
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, dp10)

        view.findViewById<TextView>(R.id.other_layout_tv_consult)
            .pressColor(parseColor("#ff4f4f"), parseColor("#ff9191"))
        view.findViewById<TextView>(R.id.other_layout_tv_consult).click {
            this@OfflineWebActivity.gotoMQKefuMM()
        }

        val signTv = view.findViewById<TextView>(R.id.other_layout_tv_sign_up)
        signTv.text = collegeData.statusText
        // Ended activities get a flat grey background with no press feedback; updateSignUpStatus
        // repeats this styling, so the two must stay in sync.
        if (collegeData.isEnd) {
            view.findViewById<TextView>(R.id.other_layout_tv_sign_up).setBackgroundColor(parseColor("#878787"))
        } else {
            view.findViewById<TextView>(R.id.other_layout_tv_sign_up)
                .pressColor(parseColor("#d20000"), parseColor("#ff9191"))
        }
        view.findViewById<TextView>(R.id.other_layout_tv_sign_up).click {
            handleClickSignup()
        }

        findViewById<RelativeLayout>(R.id.web_root_layout).apply {
            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addView(view,lp)
        }
        // keep the web page above the bottom bar
        findViewById<WebView>(R.id.web_webview).apply {
            // The WebView's parent must be a RelativeLayout; reassigning layoutParams makes the
            // new rule take effect.
            var lp = layoutParams as RelativeLayout.LayoutParams
            lp.addRule(RelativeLayout.ABOVE, view.id)
            layoutParams = lp
        }
    }


    /**
     * Sets the association flag on the local data only, with no request, then restyles the button
     * from it.
     */
    fun handleActivitiesSignUp(){
        collegeData.lessonSynposisUserAssociation = 1
        updateSignUpStatus()
    }

    private fun updateSignUpStatus(){
        // Returns early when the bar was never inflated, as happens for non-offline URLs.
        var signTv = findViewById<TextView>(R.id.other_layout_tv_sign_up) ?: return
        signTv.text = collegeData.statusText
        if (collegeData.isEnd) {
            signTv.setBackgroundColor(parseColor("#878787"))
        } else {
            signTv.pressColor(parseColor("#d20000"), parseColor("#ff9191"))
        }
    }

    /**
     * Checks run in order: an ended activity does nothing, a guest is sent to login, an existing
     * sign-up does nothing, and only then does the sign-up screen open.
     */
    private fun handleClickSignup(){
        if(collegeData.isEnd)return
        if (!AccountUtils.hasLogined()) {
            ToastUtils.show(R.string.please_login)
            startActivityForResult(Intent(this, LoginActivity::class.java),LessonsDetailActivity.LOGIN_REQUEST_CODE)
            return
        }
        if(collegeData.hasSignUp()) return
        toAct()

    }

    private fun toAct(){
        val intent = Intent(this, ActivitiesSignUpActivity::class.java)
        // Forwards the extra this screen first received, not the collegeData that may have been
        // refetched since.
        intent.putExtras(bundleOf("data" to getIntent().getSerializableExtra("data")))
        this.startActivityForResult(intent, CODE_SIGNUP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK is ignored for both requests, including a cancelled login.
        if(resultCode != Activity.RESULT_OK) return
        if(requestCode == LessonsDetailActivity.LOGIN_REQUEST_CODE){
            // After login the activity is fetched again by id, because the user's sign-up state
            // may differ from the guest view.
            RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.LessonCollegeApi::class.java).getLessonsIntroduction2(collegeData.id)
                .subscribeOn(Schedulers.io())
                .callBack({
                    // A null response leaves both the data and the button unchanged.
                    if(it != null){
                        collegeData = it
                        if (collegeData.hasSignUp()){
                            updateSignUpStatus()
                        } else {
                            // A guest who taps sign-up, logs in and is not yet signed up goes
                            // straight to the sign-up screen without tapping again.
                            toAct()
                        }
                    }
                },{
                    // The second handler only restyles the button from the data already held.
                    updateSignUpStatus()
                })
        } else if(requestCode == CODE_SIGNUP){
            handleActivitiesSignUp()
            // Whatever started this screen receives RESULT_OK when it closes, since a sign-up
            // happened here.
            setResult(Activity.RESULT_OK)
        }
    }

}
