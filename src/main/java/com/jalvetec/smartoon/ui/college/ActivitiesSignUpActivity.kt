/*
 * Runs a sign-up form for one college activity passed in the launching intent, showing its cover,
 * title, place, start time and price above fields for name, phone, verification code, company and
 * job. onClick validates input and then asks the presenter to send a code or submit the form; the
 * view overrides such as publishInfoCallback and enableCodeBtn take the presenter's replies. A
 * free activity finishes right after a successful submit. A paid one first opens
 * ActivitiesBuyActivity and finishes only when that screen returns RESULT_OK, and its typed
 * details are cached per activity through SPUtils until then.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.jalvetec.business.activities.ActData
import com.jalvetec.business.activities.ActivitiesContract
import com.jalvetec.business.activities.ActivitiesPresenter
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.getTimeFromUTC
import com.jalvetec.framework.utils.time.getTimesmapFromUTC
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_act_signup.*

class ActivitiesSignUpActivity : BaseActivity<ActivitiesPresenter>(),View.OnClickListener,
    ActivitiesContract.IActivitiesView {

    override fun getResId(): Int {
        return R.layout.activity_act_signup
    }

    // Read lazily, so the activity must be started with a serializable CollegeItemData under
    // "data"; a missing or wrong-typed extra makes the cast throw on first access, which happens
    // in init through restoreCache.
    val mData: CollegeItemData by lazy { intent.getSerializableExtra("data") as CollegeItemData }
    // Matched in onActivityResult to recognise the purchase screen's result.
    val REQUEST_CODE_BUY = 1
    val mGson = Gson()

    // The loading dialog is hidden in every case; a false result leaves the form open with no
    // message here, so the user can try again.
    override fun publishInfoCallback(result: Boolean) {
        hideLoadingDialog()
        if(result){
            // A paid activity needs a purchase before sign-up completes, so success is deferred to
            // onActivityResult.
            if(!mData.isFree){
                val intent = Intent(this, ActivitiesBuyActivity::class.java)
                intent.putExtras(bundleOf("data" to mData))
                startActivityForResult(intent, REQUEST_CODE_BUY)
            }else{
                onSingupSuccess()
            }
        }
    }

    // Sets RESULT_OK for the caller, shows a success toast and closes the screen.
    fun onSingupSuccess(){
        setResult(Activity.RESULT_OK)
        toastS("报名成功")
        finish()
    }

    // Builds the submission from trimmed field text plus the activity id, passing company and job
    // before the code to fit the ActData argument order.
    override fun getUserInfo(): ActData {
        val name = ed_name.editableText.toString().trim()
        val phone = ed_phone.editableText.toString().trim()
        val code = ed_code.editableText.toString().trim()
        val company = ed_company.editableText.toString().trim()
        val job = ed_job.editableText.toString().trim()
        return ActData(name, phone, company, job, code, mData.id)
    }

    override fun getVerifyCodeRes(res: Boolean) {
        if (res) {
            toastS("验证码已经发送到你的手机上")
        } else {
            toastS("验证码发送失败")
        }
    }

    // Only enabling restores the label; disabling keeps the current text, so the countdown from
    // updateCodeBtnTimer stays visible.
    override fun enableCodeBtn(enable: Boolean) {
        if (enable) {
            tv_get_code.text = "获取验证码"
        }
        tv_get_code.isEnabled = enable
    }

    // Only the second argument is shown, as seconds followed by " S".
    override fun updateCodeBtnTimer(count: Int, integer: Int) {
        tv_get_code.text = "${integer} S"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_get_code -> {
                if (verifyPhone()) {
                    mPresenter.getVerifyCode()
                }
            }
            R.id.iv_topbar_back -> {
                onBackPressed()
            }
            // The code countdown is stopped before submitting; for paid activities the form is
            // cached right after, so the details are still there if the purchase is abandoned.
            R.id.tv_apply -> {
                if (verifyInput()) {
                    mPresenter.stopTimer()
                    mPresenter.publishInfoToServer()
                    if(!mData.isFree){
                        saveToCache()
                    }
                }
            }
        }
    }

    // Checks name, phone and code in that order and toasts only the first empty one; here the
    // phone is checked only for emptiness.
    fun verifyInput(): Boolean {
        val name = ed_name.editableText.toString().trim()
        if (LhStringUtils.isEmpty(name)) {
            toastS("姓名不能为空哦")
            return false
        }
        val phone = ed_phone.editableText.toString().trim()
        if (phone.isEmpty()) {
            toastS("手机号不能为空哦")
            return false
        }
        val code = ed_code.editableText.toString().trim()
        if (code.isEmpty()) {
            toastS("验证码不能为空哦")
            return false
        }
        return true
    }

    // The code and activity id are stored empty, since the key from getCacheId already identifies
    // the activity.
    fun saveToCache(){
        val name = ed_name.editableText.toString().trim()
        val phone = ed_phone.editableText.toString().trim()
        val company = ed_company.editableText.toString().trim()
        val job = ed_job.editableText.toString().trim()
        val data = ActData(name, phone, company, job, "", "")
        val json = mGson.toJson(data)
        SPUtils.putString(getCacheId(), json)
    }

    // An empty stored string means nothing was cached, so the fields stay blank; otherwise the
    // four saved fields are refilled and focus moves to the code field, the one still left to
    // fill.
    fun restoreCache(){
        val json = SPUtils.getString(getCacheId(), "")
        if(json.isEmpty()){
            return
        }
        val data = mGson.fromJson(json, ActData::class.java)
        ed_name.setText(data.name)
        ed_phone.setText(data.phone)
        ed_company.setText(data.company)
        ed_job.setText(data.job)
        ed_code.requestFocus()
    }

    // One entry per activity, e.g. id 42 gives "activity_cache_42".
    fun getCacheId(): String{
        return "activity_cache_${mData.id}"
    }

    // After trimming, only 11 characters starting with "1" pass: "13800000000" passes, while "138"
    // or "23800000000" get the format toast.
    fun verifyPhone(): Boolean {
        val phone = ed_phone.editableText.toString().trim()
        if (LhStringUtils.isEmpty(phone)) {
            toastS("请输入手机号码")
            return false
        }
        return if (!phone.startsWith("1") || phone.length != 11) {
            toastS("手机号码格式不正确")
            false
        } else {
            true
        }
    }

    // The presenter is created before any click can reach mPresenter; restoreCache runs before
    // setUpView, and both depend on mData.
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = ActivitiesPresenter(this)
        tv_apply.setOnClickListener(this)
        initTopbar()
        restoreCache()
        setUpView()
    }

    fun initTopbar() {
        val title = topbar.findViewById<TextView>(R.id.tv_topbar_title)
        title.text = getString(R.string.activity_singup_apply)
        topbar.findViewById<View>(R.id.view_topback_bottom_line).setVisible(false)
        topbar.findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        topbar.findViewById<View>(R.id.tv_topback_right).setVisible(false)
    }

    // Only a successful purchase clears the cached form and completes sign-up; any other result
    // keeps the cache and leaves this screen open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_BUY -> {
                if(resultCode == Activity.RESULT_OK){
                    SPUtils.remove(getCacheId())
                    onSingupSuccess()
                }
            }
        }
    }

    fun setUpView() {
        ed_code.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        tv_get_code.setOnClickListener(this)
        loadImage(this, mData.coverPicture, iv_college_item_offline_img)
        iv_college_item_offline_img.round(5f)
        tv_college_item_offline_title.text = LhStringUtils.getSubStrEnd(mData.name, 22)
        // Dashes in the formatted start time are replaced with dots.
        tv_college_item_offline_time.text = "${mData.address} | ${getTimeFromUTC(mData.startTime).replace("-", ".")}"

        // Once the end time has passed, the price line shows the ended label in a muted color and
        // the original price is hidden.
        if(System.currentTimeMillis() >= getTimesmapFromUTC(mData.endTime)){
            tv_college_item_offline_origin_price.setVisible(false)
            tv_college_item_offline_price.text = getString(R.string.lesson_end)
            tv_college_item_offline_price.setTextColor(Color.parseColor("#a8a8a8"))
        }else{
            // When price differs from originalPrice, the original price and its icon are shown
            // next to the current price.
            if (mData.price != mData.originalPrice) {
                //价格不同展示原价
                tv_college_item_offline_origin_price.setVisible(true)
                iv_college_item_offline_origin_price_icon.setVisible(true)
                tv_college_item_offline_origin_price.text = LhStringUtils.getDisplayPrice(mData.originalPrice)
            } else {
                tv_college_item_offline_origin_price.setVisible(false)
                iv_college_item_offline_origin_price_icon.setVisible(false)
            }
            // Free overrides the previous step, hiding the original price and both price icons and
            // showing the free label.
            if (mData.isFree) {
                tv_college_item_offline_origin_price.setVisible(false)
                iv_college_item_offline_origin_price_icon.setVisible(false)
                iv_college_item_offline_price_icon.setVisible(false)
                tv_college_item_offline_price.text = getString(R.string.lesson_free)
            } else {
                tv_college_item_offline_price.text = LhStringUtils.getDisplayPrice(mData.price)
            }
            tv_college_item_offline_price.setTextColor(Color.parseColor("#d20000"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the presenter's code timer when the screen is destroyed.
        mPresenter.stopTimer()
    }
}
