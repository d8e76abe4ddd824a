/*
 * Shows the coin recharge options in a three-column grid and reports the outcome of a payment
 * through dialogs. init builds the presenter and wires up the views, then asks it to load prices;
 * the presenter answers through showPriceList, and later through the pay callbacks. Which option
 * is chosen is kept as the isSelect flag on each CoinEntity in mPriceList. That list is shared by
 * the adapter, the row click handler and the pay button.
 */
package com.jalvetec.smartoon.ui.pay

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.business.pay.RechargeContract
import com.jalvetec.business.pay.RechargePresenter
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.vip.getPayFailureDialog
import com.jalvetec.smartoon.ui.vip.getPaySuccessDialog
import com.yalantis.ucrop.R as UcropR
import kotlinx.android.synthetic.main.activity_recharge.*
import kotlinx.android.synthetic.main.item_recharge_layout.view.*

class RechargeActivity : BaseActivity<RechargePresenter>(), RechargeContract.IRechargeView, View.OnClickListener {

    // The adapter draws this list, and row clicks index into it by adapter position. After
    // showPriceList or a row click, exactly one entry has isSelect set.
    var mPriceList = arrayListOf<CoinEntity>()
    // Built during construction, before init runs. Its lambdas read mPriceList and mAdapter only
    // when rows are bound or clicked.
    val mAdapter: AcrobatAdapter<CoinEntity> = getAdapter()

    override fun showPriceList(datas: ArrayList<CoinEntity>?) {
        var success = true
        // price is the label for the pay button: the first entry's display price on success, or
        // BalanceHelper.displayErrorBalance otherwise. Clearing before addAll makes a reload
        // replace the old options instead of appending to them.
        val price = if (!datas.isNullOrEmpty()) {
           mPriceList.clear()
           mPriceList.addAll(datas)
                // The list is known to be non-empty here, so index 0 is safe to read.
                mPriceList[0].isSelect = true
                mAdapter.setData(mPriceList)
            LhStringUtils.getDisplayPrice(mPriceList[0].price)
        } else {
            success = false
            toastS(getString(R.string.toast_get_coin_faliure))
            BalanceHelper.displayErrorBalance
        }
        // The empty-state text and the button's enabled state both follow success, so a failed
        // load leaves the button disabled.
        tv_recharge_no_data.setVisible(!success)
        ff_pay_now.isEnabled = success
        ff_pay_now.text = getString(R.string.recharge_pay_tips, price)
    }

    override fun onPaySuccess() {
        hideLoadingDialog()
        val successDlg = getPaySuccessDialog("", getString(R.string.recharge_success), true)
        successDlg.show(supportFragmentManager, "success")
        successDlg.setCallback {
            onBackPressed()
        }
        // RESULT_OK is set now, so the caller sees it whenever the activity later finishes,
        // including through the dialog callback's onBackPressed.
        setResult(RESULT_OK)
    }

    override fun onPayFailure(errStr: String) {
        hideLoadingDialog()
        val failureDlg = getPayFailureDialog(errStr)
        failureDlg.show(supportFragmentManager, "failure")
    }

    override fun onPayPending() {

    }

    override fun onCheckStatusFailure() {
        hideLoadingDialog()
        val failureDlg = getPayFailureDialog()
        // Pressing OK rechecks the order. A true result reruns the full success path, and a false
        // one only shows a toast.
        failureDlg.okClick = {
            mPresenter.refreshOrderStatus {
                if(it){
                    onPaySuccess()
                }else{
                    toastS(R.string.pay_check_info_failure)
                }
            }
        }
        failureDlg.show(supportFragmentManager, "failure")
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = RechargePresenter(this, this)
        // Hides the toolbar's right-hand view and sends the back icon to onClick.
        toolbarLayout.findViewById<View>(UcropR.id.tv_topback_right).setVisible(false)
        toolbarLayout.findViewById<TextView>(R.id.tv_topbar_title).text = getString(R.string.title_recharge)
        toolbarLayout.findViewById<ImageView>(UcropR.id.iv_topbar_back).setOnClickListener(this)
        rv_recharge_list.layoutManager = GridLayoutManager(this, 3)
        rv_recharge_list.adapter = mAdapter
        ff_pay_now.setOnClickListener(this)
        pv_pay_view.payType = PayTypeView.PAY_TYPE.WECHAT
        // Runs last, after the adapter is attached, so showPriceList can fill it.
        mPresenter.loadPriceList()
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            UcropR.id.iv_topbar_back -> {
                onBackPressed()
            }
            R.id.ff_pay_now -> {
                showLoadingDialog(null, false)
                // the selected entry is looked up but no payment is started
                mPriceList.find {
                    it.isSelect
                }
            }
        }
    }

    fun getAdapter() = AcrobatAdapter<CoinEntity>({
        itemDSL {
            resId(R.layout.item_recharge_layout)
            showItem { data, pos, item ->
                item.tag = pos
                item.tv_recharge_item_price.text = data.title
                if (data.isSelect) {
                    item.tv_recharge_item_price.setTextColor(Color.WHITE)
                    item.setBackgroundResource(R.drawable.bg_recharge_item_price_select)
                } else {
                    item.tv_recharge_item_price.setTextColor(Color.parseColor("#323232"))
                    item.setBackgroundResource(R.drawable.bg_recharge_item_price_normal)
                }
            }
            onViewCreate { _, itemView, _ ->
                itemView.setOnClickListener {
                    val p = it.tag as Int
                    // Worked example: clicking position 2 of four entries clears every flag except
                    // index 2, and entity becomes mPriceList[2]. If no index matches, entity stays
                    // mPriceList[0].
                    var entity= mPriceList[0]
                    for (i in 0 until mPriceList.size) {
                        mPriceList[i].isSelect = i == p
                        if(mPriceList[i].isSelect) entity= mPriceList[i]
                    }
                    // Redraws every row, so both the old and the new selection change colour.
                    mAdapter.notifyDataSetChanged()
                    ff_pay_now.text="确认支付" + LhStringUtils.getDisplayPrice(entity.price)+"元"
                }
            }
        }
    })


    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        // The base configuration is applied first, then steep and applyRxBus are switched on.
        super.initActivityConfig(activityConfig)
        activityConfig.steep = true
        activityConfig.applyRxBus = true
    }

    override fun getResId() = R.layout.activity_recharge

}
