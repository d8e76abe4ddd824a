/*
 * Shows the VIP membership screen: the signed-in user's avatar, name and membership status, plus a
 * button that opens PurchaseVIPActivity. Account data is drawn first from the cache in AccountMgr,
 * then refreshed from the server, and drawn again after a purchase succeeds or the purchase screen
 * returns RESULT_OK. On start, when Google APIs are available, the PayHelper billing client looks
 * for unconsumed purchases and offers to finish them through PurchasePresenter. The presenter
 * reports the outcome back through the VIPContract callbacks (pending, success, failure). The
 * billing client is released in onDestroy.
 */
package com.jalvetec.smartoon.ui.vip

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView

import com.android.billingclient.api.BillingClient
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.vip.PurchasePresenter
import com.jalvetec.business.vip.VIPContract
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.pay.PayHelper
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.CircleImageView
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger

import com.bumptech.glide.load.engine.DiskCacheStrategy

import kotlin.math.abs

class VIPCenterActivity : BaseActivity<PurchasePresenter>(), View.OnClickListener, VIPContract.IPruchaseView {

    /**
     * Matched in onActivityResult so that only a result from PurchaseVIPActivity triggers a
     * redraw.
     */
    val REQUEST_CODE_PURCHASE = 0x155

    /**
     * Created together with the activity. Its billing client is started only in checkConsume and
     * is released in onDestroy.
     */
    val payHelper = PayHelper(this)

    /**
     * Reached from the presenter and from checkConsume, once for each purchase whose state is not
     * 1, so several dialogs tagged "pending" can be shown.
     */
    override fun onPayPending() {
        hideLoadingDialog()
        val dialog = getPayFailureDialog(content = getS(R.string.pay_pending), title = getS(R.string.pay_pending_title))
        dialog.show(supportFragmentManager, "pending")
    }

    /**
     * Refreshes the session before redrawing, so the new VIP state comes from the server.
     * Exceptions while redrawing are printed rather than thrown, for example a null nickname
     * hitting the !! in setUserInfo.
     */
    override fun onPaySuccess() {
        hideLoadingDialog()
        toastS(R.string.consume_success)
        mPresenter.refreshUserSession({
            if (it) {
                try {
                    setUserInfo()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                toastS(R.string.pay_get_user_info_failure)
            }
        })
    }

    override fun onPayFailure(errStr: String) {
        hideLoadingDialog()
        Logger.t(TAG).e("onPayFailure $errStr")
        toastS(R.string.consume_failure)
    }

    /**
     * Price lists from the presenter are ignored on this screen.
     */
    override fun showPriceList(datas: ArrayList<VIPLevelEntity>?) {

    }

    override fun onCheckStatusFailure() {
    }

    override fun onClick(v: View?) {
        // A null view is ignored.
        v?:return
        when(v.id){
            R.id.iv_vip_back -> onBackPressed()
            R.id.btn_vip_center_purchase -> {
                // The source extra travels to PurchaseVIPActivity in the intent bundle. The screen
                // is started for a result so that onActivityResult can redraw the status.
                val pairs = arrayOf("source" to "会员中心")
                val intent = Intent(this, PurchaseVIPActivity::class.java)
                intent.putExtras(bundleOf(*pairs))
                startActivityForResult(intent, REQUEST_CODE_PURCHASE)
            }
        }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        with(activityConfig) {
            setApplyRxBus(true)
            setStatusBarTransparent(true)
            setUseStatusBar(true)
        }
    }

    override fun getPageName(): String {
        return javaClass.simpleName
    }

    override fun getResId(): Int {
        return R.layout.activity_vip_center
    }

    /**
     * The presenter is assigned first because the purchase callbacks and checkConsume use
     * mPresenter. setUserInfo draws the cached account right away, and getUserInfo redraws it when
     * the server answers.
     */
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = PurchasePresenter(this, this)
        StatusBarUtil.setTransparentForImageViewInFragment(this, null)
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window,true)

        findViewById<Button>(R.id.btn_vip_center_purchase).setOnClickListener(this)
        setUserInfo()
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.vip_center_title)
        initScrollview()
        loadImage("https://static.assets.example/images/androidvip.png", findViewById(R.id.iv_vip_rights)) {
            it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        }
        getUserInfo()
        // Billing is queried only on devices where PayHelper reports Google APIs as available;
        // elsewhere no pending purchases are checked.
        if (PayHelper.isGoogleApiAvailable(this)) {
            checkConsume()
        }
    }

    fun initScrollview() {
        // This is the scroll distance over which the top bar fades in, computed once. For example,
        // if MAX_OFFSET is 400 px, a scrollY of 200 gives an alpha of 0.5. Below API 23 no
        // listener is attached, so the bar keeps its initial alpha.
        val MAX_OFFSET = dip2px(200f).toFloat() - ViewUtils.getDimenPx(R.dimen.mine_top_name_h)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Fade in the top bar as the content scrolls up
            findViewById<NestedScrollView>(R.id.sv_vip_center).setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                var alpha = abs(scrollY) / MAX_OFFSET
                findViewById<FrameLayout>(R.id.ff_vip_top).alpha = alpha
            }

        }
        findViewById<ImageView>(R.id.iv_vip_back).setOnClickListener(this)
    }

    /**
     * Saves the server's account into AccountMgr and then redraws from that cache. On error the
     * stack trace is only printed and the cached display stays.
     */
    fun getUserInfo() {
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.UserApi::class.java)
                .getUserInfo()
                .schedule()
                .subscribe({
                    AccountMgr.saveAccountInfo(it)
                    setUserInfo()
                }, {
                    it.printStackTrace()
                })
    }

    fun setUserInfo() {
        // Does nothing when no account is cached.
        AccountMgr.getAccountInfo()?.let {
            loadImage(it.headImgUrl.getRealUrl(), findViewById<CircleImageView>(R.id.iv_vip_center_user_face),
                    error = R.drawable.def_user_icon)
            findViewById<TextView>(R.id.tv_vip_center_user_name)
                    .text = LhStringUtils.getSubStrEnd(it.nickname!!, 12)
            // The expiry comes from VIPMgr, not from the account object, and drives both branches
            // below.
            val expireTime = VIPMgr.instance.getVipExpireTime()
            if (VIPMgr.instance.isVIP(AccountUtils.userId) == true) {
                var continuous = it.isContinuous()
                findViewById<TextView>(R.id.tv_vip_center_status).text = getString(R.string.vip_expire_title,
                        DateTools.formatTimeLimit(expireTime), "")
                findViewById<Button>(R.id.btn_vip_center_purchase).text = getString(R.string.vip_renewal)
                findViewById<TextView>(R.id.tv_vip_center_watermark).text = getString(R.string.vip_watermark_count,
                        JalveTecApplication.getInstance().getRemoveWaterMarkCount(AccountUtils.userId))
                findViewById<TextView>(R.id.tv_vip_center_watermark).setVisible(false)
            } else {
                findViewById<TextView>(R.id.tv_vip_center_watermark).setVisible(false)
                // An expiry of 0 is taken to mean the user never joined; any other expiry on a
                // non-VIP user is shown as expired.
                if (expireTime == 0L) {
                    findViewById<TextView>(R.id.tv_vip_center_status).text = getString(R.string.vip_no_join)
                } else {
                    findViewById<TextView>(R.id.tv_vip_center_status).text = getString(R.string.vip_expire)
                }
                findViewById<Button>(R.id.btn_vip_center_purchase).text = getString(R.string.vip_join_now)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed purchase screens leave the display unchanged.
        if(requestCode == REQUEST_CODE_PURCHASE && resultCode == Activity.RESULT_OK){
            setUserInfo()
        }
    }

    // Offers to finish purchases that were paid but not yet consumed
    fun checkConsume() {
        // The callback receives the billing setup response code; only OK continues to the purchase
        // query.
        payHelper.initBillingClient {
            if (it == BillingClient.BillingResponseCode.OK) {
                val list = payHelper.queryAllPurchase()
                // When the list is empty, nothing is shown except a debug log.
                if (list.isNotEmpty()) {
                    val dialog = getDescDialogInstance(getS(R.string.cancel),
                            getS(R.string.ok),
                            getS(R.string.consume_desc),
                            getS(R.string.consume_title),
                            false)
                    // Only the right (OK) button starts consumption. One loading dialog is shown
                    // for all purchases and is hidden by whichever pay callback arrives first.
                    dialog.callback(right = {
                        showLoadingDialog()
                        list.forEach {
                            if (it.purchaseState == 1) {
                                // Looks up a value stored under "skuId" plus the first product id.
                                // If a purchase has no products, the key ends in "null" and an
                                // empty product id is passed on.
                                val skuId = SPUtils.getString("skuId${it.skus.firstOrNull()}")
                                mPresenter.googlePay(it.skus.firstOrNull() ?: "", skuId)
                            } else {
                                onPayPending()
                            }
                        }
                    })
                    dialog.show(supportFragmentManager, "consume")
                } else {
                    Logger.t(TAG).d("没有未完成的购买")
                }
            } else {
                // A toast is shown when the billing client did not connect.
                toastS(R.string.google_play_init_failure)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing client after the base class has been torn down.
        payHelper.destroy()
    }

}
