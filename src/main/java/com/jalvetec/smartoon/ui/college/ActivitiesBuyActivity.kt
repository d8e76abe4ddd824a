/*
 * Shows a purchase screen for the college item passed in the launching intent, lets the user pick
 * a pay type, and pays with coins through the presenter. setUpView fills in the item details and
 * calls setupBalance, whose balance refresh decides whether the bottom button offers recharge or
 * payment. onClick applies the same balance check to either open the recharge screen or continue
 * to getOrderInfo, and a RESULT_OK from recharge reloads the balance. Presenter callbacks hide the
 * loader and show success or failure dialogs; success returns RESULT_OK to the caller and
 * finishes.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.college.LessonsContract
import com.jalvetec.business.college.LessonsPresenter
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.time.getTimeFromUTC
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.pay.CoinUseDialog
import com.jalvetec.smartoon.ui.pay.PayTypeView
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.ui.vip.getPayFailureDialog
import kotlinx.android.synthetic.main.activity_act_buy.*

class ActivitiesBuyActivity : BaseActivity<LessonsPresenter>(), LessonsContract.ILessonsView, View.OnClickListener {

    // Read lazily on first access; the cast throws if the "data" extra is missing or is not a
    // CollegeItemData, so the screen must be started with it.
    val mData by lazy { intent.getSerializableExtra("data") as CollegeItemData }
    // isEnough compares against the balance this helper last refreshed, so checks made before
    // refreshBalance answers use the helper's starting state.
    val mBalanceHelper = BalanceHelper()

    // A pending result leaves the loader and screen as they are.
    override fun onPayPending() {
    }

    override fun onPaySuccess() {
        hideLoadingDialog()
        val dialog = getDialogInstance(getS(R.string.ok), getS(R.string.activity_pay_success))
        // Confirming the success dialog reports RESULT_OK to the caller and closes this screen.
        dialog.callback(center = {
            setResult(Activity.RESULT_OK)
            finish()
        })
        dialog.show(supportFragmentManager, "success")
    }

    override fun onPayFailure(errStr: String) {
        hideLoadingDialog()
        val dialog = getPayFailureDialog(errStr)
        dialog.show(supportFragmentManager, "failure")
    }

    override fun onCheckStatusFailure() {
        hideLoadingDialog()
        val failureStr = getString(R.string.pay_check_info_failure)
        val dialog = getPayFailureDialog(content = failureStr)
        // Retry path: a non-cancellable loader is shown while the presenter rechecks the order,
        // and a failed recheck re-enters this method, so the dialog can be retried again and
        // again.
        dialog.okClick = {
            showLoadingDialog(cancelCancel = false)
            mPresenter.refreshOrderStatus { isSuccess ->
                hideLoadingDialog()
                if (isSuccess) {
                    onPaySuccess()
                } else {
                    onCheckStatusFailure()
                }
            }
        }
        dialog.show(supportFragmentManager, "failure")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_topbar_back -> {
                onBackPressed()
            }
            R.id.tv_activity_buy -> {
                // Recharge is needed only when coin payment is selected and the balance does not
                // cover the price; any other pay type goes straight to getOrderInfo.
                if (findViewById<PayTypeView>(R.id.pv_activity_buy).isUseJalvetecCoin() && !mBalanceHelper.isEnough(mData.price)) {
                    // The result comes back to onActivityResult under the same request code.
                    startActivityForResult(Intent(this, RechargeActivity::class.java), ValueOf.Pay.REQUEST_RECHARGE_CODE)
                } else {
                    getOrderInfo()
                }
            }
        }
    }

    fun getOrderInfo() {
        // The second argument makes this loader non-cancellable.
        showLoadingDialog("发起支付中", false)
        if (findViewById<PayTypeView>(R.id.pv_activity_buy).payType == PayTypeView.PAY_TYPE.JALVETEC_COIN){
            // Only the coin payment path is handled here; for any other pay type the loader shown
            // above is hidden again. A null price throws here.
            val dialog = CoinUseDialog.newDialog(mData.price!!)
            // The first callback only hides the loader; the second starts coinPay with the item id
            // and leaves the loader up until the presenter reports success or failure.
            dialog.callback({
                hideLoadingDialog()
            }) {
                mPresenter.coinPay(mData.id)
            }
            dialog.show(supportFragmentManager, "")
        } else {
            hideLoadingDialog()
        }

    }


    override fun getResId(): Int {
        return R.layout.activity_act_buy;
    }

    override fun init(savedInstanceState: Bundle?) {
        // The presenter is created before any listener is set, so clicks never reach an unset
        // mPresenter.
        mPresenter = LessonsPresenter(this, this)
        initTopbar()
        findViewById<TextView>(R.id.tv_activity_buy).setOnClickListener(this)
        setUpView()
    }

    fun initTopbar() {
        toolbarLayout.findViewById<TextView>(R.id.tv_topbar_title).text = "报名"
        toolbarLayout.findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        toolbarLayout.findViewById<View>(R.id.tv_topback_right).setVisible(false)
        toolbarLayout.findViewById<View>(R.id.view_topback_bottom_line).setVisible(false)
    }

    fun setUpView() {
        loadImage(this, mData.coverPicture, iv_college_item_offline_img)
        iv_college_item_offline_img.round(5f)
        // The item name is shortened by getSubStrEnd with a limit of 12.
        tv_college_item_offline_title.text = LhStringUtils.getSubStrEnd(mData.name, 12)
        tv_college_item_offline_time.text = "${mData.address} | ${getTimeFromUTC(mData.startTime)} "
        // The shared item layout's own price views are hidden, because the price is shown in this
        // screen's buy views instead.
        tv_college_item_offline_price.setVisible(false)
        tv_college_item_offline_origin_price.setVisible(false)
        iv_college_item_offline_price_icon.setVisible(false)
        iv_college_item_offline_origin_price_icon.setVisible(false)


        tv_activity_buy_price.text = LhStringUtils.getDisplayPrice(mData.price)
        tv_activity_buy_top_price.text = LhStringUtils.getDisplayPrice(mData.price)
        tv_activity_buy_top_origin_price.text = LhStringUtils.getDisplayPrice(mData.originalPrice)
        setupBalance()
        // Each pay type change redraws the bottom price with its unit and resets the button label.
        findViewById<PayTypeView>(R.id.pv_activity_buy).setChangeCallback {
            setBottomText(mData.price)
        }
        findViewById<PayTypeView>(R.id.pv_activity_buy).setBackgroundColor(Color.WHITE)
    }

    fun setupBalance() {
        showLoadingDialog()
        // The callback hides the loader opened just above and hands the coin balance to the pay
        // view before the enough check, so the view and the helper use the same figure.
        mBalanceHelper.refreshBalance { coin ->
            hideLoadingDialog()
            findViewById<PayTypeView>(R.id.pv_activity_buy).setCoinBalance(coin)
            if (findViewById<PayTypeView>(R.id.pv_activity_buy).isUseJalvetecCoin() && !mBalanceHelper.isEnough(mData.price)) {
                findViewById<TextView>(R.id.tv_activity_buy).text = getString(R.string.go_recharge_title)
            } else {
                findViewById<TextView>(R.id.tv_activity_buy).text = getString(R.string.pay_title)
            }
        }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        activityConfig.applyRxBus = true
        activityConfig.steep = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ValueOf.Pay.REQUEST_RECHARGE_CODE -> {
                // The loader is hidden whatever the result, and the balance is reloaded only on
                // RESULT_OK; otherwise the button label stays unchanged.
                hideLoadingDialog()
                if (resultCode == Activity.RESULT_OK) {
                    setupBalance()
                }
            }
        }
    }

    fun setBottomText(price: String?) {
        // The unit follows the selected pay type: for a price of "30" with coins selected, the
        // label is "30" followed by the coin unit, and with any other pay type it is followed by
        // the other unit.
        val coinName = if (findViewById<PayTypeView>(R.id.pv_activity_buy).isUseJalvetecCoin()) "来画币" else "元"
        findViewById<TextView>(R.id.tv_activity_buy_price).text = "$price$coinName"
        // This is the same recharge rule as in onClick, so the label matches what a tap will do.
        if (findViewById<PayTypeView>(R.id.pv_activity_buy).isUseJalvetecCoin() && !mBalanceHelper.isEnough(price)) {
            findViewById<TextView>(R.id.tv_activity_buy).text = getString(R.string.go_recharge_title)
        } else {
            findViewById<TextView>(R.id.tv_activity_buy).text = getString(R.string.pay_title)
        }
    }
}
