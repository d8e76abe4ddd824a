/*
 * Shows a wallet history list of either purchase or recharge records, chosen by the "viewType"
 * intent extra. init sets up the toolbar, attaches the adapter to the RecyclerView and starts the
 * network load. loadDatas fetches records for that view type and then either fills the adapter or
 * switches a state layout to an empty or error view. The same viewType also picks the screen
 * title, each row's title text and its price sign. Tapping a row expands or collapses its detail
 * section.
 */
package com.jalvetec.smartoon.ui.pay

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_wallet_history.*
import kotlinx.android.synthetic.main.item_wallet_history.view.*

class WalletHistoryActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    // Lazy, so the intent is read on first access; any value other than 0 is treated as recharge
    // for the title, row title and price sign.
    val viewType by lazy { intent.getIntExtra("viewType", 0) } //0消费记录，1充值记录
    // Built during construction, before init; viewType is only read inside the bind lambda, so the
    // intent lookup happens when rows are bound.
    val mAdapter = getAdapter()

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_topbar_back -> onBackPressed()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        toolbarLayout.findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        toolbarLayout.findViewById<View>(R.id.tv_topback_right).setVisible(false)
        toolbarLayout.findViewById<TextView>(R.id.tv_topbar_title).text = if (viewType == 0) getString(R.string.title_buy_history) else getString(R.string.title_recharge_history)
        rv_history.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rv_history.adapter = mAdapter
        // Each call to init triggers one load; the screen's state depends on its result.
        loadDatas()
    }

    // A successful response with items hides the state layout and replaces the adapter data. A
    // successful empty response shows the empty view. A failed response or a thrown error shows
    // the error view, and a thrown error also prints its stack trace.
    fun loadDatas() {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.PayApi::class.java)
            .getWalletHistory(viewType).schedule()
            .subscribe(Consumer {
                if (it.isSuccess()) {
                    if (it.data.isEmpty()) {
                        showErrorView(true)
                    } else {
                        hideErrorView()
                        mAdapter.setData(it.data)
                    }
                } else {
                    showErrorView(false)
                }
            }, Consumer {
                showErrorView(false)
                it.printStackTrace()
            })
    }

    // The state layout is made visible before choosing a view. isEmpty true selects the empty view
    // and false selects the error view.
    fun showErrorView(isEmpty: Boolean) {
        state_layout.setVisible(true)
        if (isEmpty) {
            state_layout.showEmptyView()
        } else {
            state_layout.showErrorView()
        }
    }

    fun hideErrorView() {
        state_layout.setVisible(false)
    }

    override fun getResId(): Int = R.layout.activity_wallet_history


    fun getAdapter(): AcrobatAdapter<WalletHistoryEntity> {
        return AcrobatAdapter<WalletHistoryEntity> {
            itemDSL {
                resId(R.layout.item_wallet_history)
                showItem { item, _, itemView ->
                    val title: String
                    if (viewType == 0) {
                        title = getString(R.string.wallet_buy_history_buy_title, item.goodsBody)
                    } else {
                        title = getString(R.string.wallet_recharge_history_recharge_title, item.goodsBody)
                    }
                    itemView.tv_wallet_history_title.text = title
                    itemView.tv_wallet_history_time.text = item.simpleTime
                    // Purchases show a minus sign and recharges show a currency sign, each
                    // followed by the total formatted by getDisplayPrice.
                    val sign = if (viewType == 0) "-" else "¥"
                    itemView.tv_wallet_history_price.text = sign + LhStringUtils.getDisplayPrice(item.total)
                    itemView.tv_wallet_history_name.text = item.goodsBody
                    itemView.tv_wallet_history_create_time.text = item.fullTime
                    itemView.tv_wallet_history_order_no.text = item.tradeNo
                    // Maps payment type codes to labels. Code 6 has no entry, so it falls through
                    // to the fallback label along with any unknown code.
                    itemView.tv_wallet_history_pay_type.text = when(item.payType) {
                        0 -> "微信"
                        1 -> "支付宝"
                        2 -> "网银"
                        3 -> "苹果支付"
                        4 -> "线下支付"
                        5 -> "代理商支付"
                        7 -> "来画币"
                        else -> "其他"
                    }
                }
                // The listener is attached once per created row view, not on each bind. It flips
                // the detail section based on that view's current visibility.
                onViewCreate {_, itemView, _ ->
                    itemView.setOnClickListener {
                        if (it.cl_wallet_history_details.visibility == View.VISIBLE) {
                            it.cl_wallet_history_details.setVisible(false)
                        } else {
                            it.cl_wallet_history_details.setVisible(true)
                        }
                    }
                }
            }
        }
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
    }
}
