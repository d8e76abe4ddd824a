/*
 * Activity for buying a lesson passed in through the "data" intent extra. It shows the lesson
 * details and prices, and loads the coin balance through BalanceHelper. The main button reads
 * either pay or recharge, depending on the pay type selected in PayTypeView and whether the
 * balance covers the price. Pressing the button either opens RechargeActivity for a result or
 * confirms a coin payment through CoinUseDialog. LessonsPresenter then reports the outcome through
 * the ILessonsView callbacks, which close the loading dialog opened when payment starts.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.college.LessonsContract
import com.jalvetec.business.college.LessonsPresenter
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.pay.CoinUseDialog
import com.jalvetec.smartoon.ui.pay.PayTypeView
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.ui.vip.getPayFailureDialog
import kotlinx.android.synthetic.main.activity_lessons_buy.*

class LessonsBuyActivity : BaseActivity<LessonsPresenter>(), View.OnClickListener, LessonsContract.ILessonsView {
    // On success the caller gets RESULT_OK and this screen closes.
    override fun onPaySuccess() {
        hideLoadingDialog()
        toastS(R.string.pay_success)
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onPayFailure(errStr: String) {
        hideLoadingDialog()
        val dialog = getPayFailureDialog(errStr)
        dialog.show(supportFragmentManager, "failure")
    }


    override fun onPayPending() {
    }

    // The failure dialog's OK action re-queries the order status. A false result calls this method
    // again and shows a fresh dialog, so the user can retry until the status resolves.
    override fun onCheckStatusFailure() {
        hideLoadingDialog()
        val dialog = getPayFailureDialog(content = getString(R.string.pay_check_info_failure))
        dialog.okClick = {
            showLoadingDialog(cancelCancel = false)
            mPresenter.refreshOrderStatus {
                hideLoadingDialog()
                if (it) onPaySuccess() else onCheckStatusFailure()
            }
        }
        dialog.show(supportFragmentManager, "failure")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_topbar_back -> onBackPressed()
            R.id.tv_lessons_buy  -> {
                // With coin payment and too little balance, the button opens recharge instead of
                // paying. The balance is reloaded in onActivityResult.
                if (pv_lesson_buy.payType == PayTypeView.PAY_TYPE.JALVETEC_COIN && !mBalanceHelper.isEnough(lessonData.price)) {
                    startActivityForResult(Intent(this, RechargeActivity::class.java), ValueOf.Pay.REQUEST_RECHARGE_CODE)
                } else {
                    getOrderInfo()
                }
            }
        }
    }

    // Holds the coin balance used by isEnough. Its value is only current after refreshBalance's
    // callback has run.
    val mBalanceHelper = BalanceHelper()

    // Read on first access. The launching intent must carry a LessonsIntroductionData under
    // "data", or the cast fails.
    val lessonData by lazy {
        intent.getSerializableExtra("data") as LessonsIntroductionData
    }

    override fun getResId(): Int {
        return R.layout.activity_lessons_buy
    }

    override fun init(savedInstanceState: Bundle?) {
        // The presenter is created before any click can reach coinPay or refreshOrderStatus.
        mPresenter = LessonsPresenter(this, this)

        tv_lessons_buy.setOnClickListener(this)

        initTitle()

        iv_lessons_buy_bg.round(5f)
        loadImage(this, lessonData.coverPicture, iv_lessons_buy_bg)
        tv_lessons_buy_title.text = lessonData.name
        tv_lessons_buy_desc.text = lessonData.description

        tv_lessons_price.text = LhStringUtils.getDisplayPrice(lessonData.price.toString())


        // The whole original-price block is hidden when it equals the current price. Otherwise
        // only its text is filled.
        if (lessonData.originalPrice == lessonData.price) {
            cl_lessons_origin_price.setVisible(false)
        } else {
            tv_lessons_origin_price.text = LhStringUtils.getDisplayPrice(lessonData.originalPrice.toString())
        }

        setupBalance()

        pv_lesson_buy.setChangeCallback {
            updatePriceText()
        }
        updatePriceText()
    }

    // Refreshes the balance asynchronously, passes it to the pay type view, and then sets the
    // button text with the same rule used by updatePriceText.
    fun setupBalance() {
        showLoadingDialog()
        mBalanceHelper.refreshBalance {
            hideLoadingDialog()
            pv_lesson_buy.setCoinBalance(it)
            if (pv_lesson_buy.payType == PayTypeView.PAY_TYPE.JALVETEC_COIN && !mBalanceHelper.isEnough(lessonData.price)) {
                tv_lessons_buy.text = getString(R.string.go_recharge_title)
            } else {
                tv_lessons_buy.text = getString(R.string.pay_title)
            }
        }
    }

    /**
     * 获取订单详情
     */
    fun getOrderInfo() {
        //根据pv_lesson_buy的payType 展示不同的支付dialog

        showLoadingDialog("发起支付中", false)
        // The loading dialog stays open on the coin path. The first lambda passed to callback
        // closes it. The second starts coinPay with the lesson id, leaving loading open until a
        // pay callback hides it.
        if (pv_lesson_buy.payType == PayTypeView.PAY_TYPE.JALVETEC_COIN) {
            val dialog = CoinUseDialog.newDialog(lessonData.price.toString())
            dialog.callback({
                hideLoadingDialog()
            }, {
                mPresenter.coinPay(lessonData.id)
            })
            dialog.show(supportFragmentManager, "")
        } else {
            hideLoadingDialog()
        }
    }

    // Runs at init and on every pay type change. The button text depends on both the pay type and
    // the current balance.
    fun updatePriceText() {
        if (pv_lesson_buy.isUseJalvetecCoin()) {
            if (mBalanceHelper.isEnough(lessonData.price)) {
                tv_lessons_buy.text = getString(R.string.pay_title)
            } else {
                tv_lessons_buy.text = getString(R.string.go_recharge_title)
            }
        } else {
            tv_lessons_buy.text = getString(R.string.pay_title)
        }
        // The amount is the same number either way. Only the unit text changes with the pay type.
        val unit = if (pv_lesson_buy.isUseJalvetecCoin()) "来画币" else "元"
        tv_lessons_buy_price.text = LhStringUtils.getDisplayPrice(lessonData.price.toString()) + unit
    }

    fun initTitle() {
        toolbarLayout.findViewById<View>(R.id.tv_topback_right).setVisible(false)
        toolbarLayout.findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        toolbarLayout.findViewById<TextView>(R.id.tv_topbar_title).text = getS(R.string.lessons_title_buy)
        toolbarLayout.findViewById<View>(R.id.view_topback_bottom_line).setVisible(false)
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        activityConfig.apply {
            isApplyRxBus = true
            setSteep(true)
        }
    }

    // Returning from recharge closes any loading dialog. The balance is reloaded only when
    // recharge reports RESULT_OK.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ValueOf.Pay.REQUEST_RECHARGE_CODE) {
            hideLoadingDialog()
            if (resultCode == Activity.RESULT_OK) {
                setupBalance()
            }
        }
    }
}
