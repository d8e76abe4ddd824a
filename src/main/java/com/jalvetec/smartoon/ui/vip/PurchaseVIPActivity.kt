/*
 * Shows the VIP price tiers in a list, lets the user pick one and pay with the in-app coin balance
 * or Google Pay, then reacts to the result the presenter reports back. The presenter loads prices
 * into showPriceList and reports payments through onPaySuccess, onPayPending, onPayFailure and
 * onCheckStatusFailure. mPriceData holds the shared selection state in each entry's isSelected
 * flag, and the pay button, analytics and balance checks all look up the selected entry by
 * searching for it. setBottomText writes the pay button label, and setupBalance reloads the coin
 * balance and may then replace that label with a recharge prompt.
 */
package com.jalvetec.smartoon.ui.vip

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.business.vip.PurchasePresenter
import com.jalvetec.business.vip.VIPContract
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.pay.PayHelper
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.pay.CoinUseDialog
import com.jalvetec.smartoon.ui.pay.PayTypeView
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.utils.goPrivacy
import com.jalvetec.smartoon.utils.goTermsOfUse
import kotlinx.android.synthetic.main.activity_pruchase_vip.*
import kotlinx.android.synthetic.main.layout_vip_price_item.view.*

import java.util.HashMap

/**
 * Acts as the presenter's view and as the single click listener for the back, terms, privacy and
 * pay views, dispatching on view id in onClick.
 */
class PurchaseVIPActivity : BaseActivity<PurchasePresenter>(), VIPContract.IPruchaseView, View.OnClickListener {

    /**
     * Backing list for the price adapter; the same list object is handed to setData, so selection
     * changes made here show after notifyDataSetChanged.
     */
    val mPriceData = arrayListOf<VIPLevelEntity>()
    /**
     * Assigned in init before loadPriceList runs, because showPriceList calls setData on it.
     */
    lateinit var mPriceAdapter: AcrobatAdapter<VIPLevelEntity>
    /**
     * Used both to reload the coin balance and to check whether a tier price is affordable with
     * coins.
     */
    val mBalanceHelper = BalanceHelper()


    /**
     * Resolves at runtime to the class's simple name, PurchaseVIPActivity.
     */
    override fun getPageName(): String {
        return javaClass.simpleName.toString()
    }

    override fun getResId(): Int {
        return R.layout.activity_pruchase_vip
    }

    /**
     * Logs a successful pay event for the selected tier, reloads the coin balance, shows the
     * success dialog and sets RESULT_OK so a caller that started this screen for a result can see
     * the purchase went through.
     */
    override fun onPaySuccess() {
        hideLoadingDialog()
        eventClickPay(true)
        // On a true result the header is redrawn from the refreshed account; the try/catch keeps
        // an error there from reaching the pay flow, and a false result only shows a toast.
        mPresenter.refreshUserSession {
            if (it) {
                try {
                    setUserInfo()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else{
                toastS(R.string.pay_get_user_info_failure)
            }

        }
        setupBalance(true)
        getPaySuccessDialog().show(supportFragmentManager, "success")
        setResult(RESULT_OK)
    }

    /**
     * Unlike success and failure, no pay event is logged here; the user only sees a pending
     * dialog.
     */
    override fun onPayPending() {
        hideLoadingDialog()
        getPayFailureDialog(content = getS(R.string.pay_pending), title = getS(R.string.pay_pending_title))
            .show(
                supportFragmentManager, "pending"
            )

    }

    override fun onCheckStatusFailure() {
        hideLoadingDialog()
        getPayFailureDialog(content = getS(R.string.pay_check_info_failure)).show(
            supportFragmentManager, "failure"
        )
    }

    /**
     * The error text from the presenter becomes the dialog content as given.
     */
    override fun onPayFailure(errStr: String) {
        hideLoadingDialog()
        eventClickPay(false)

        getPayFailureDialog(errStr).show(supportFragmentManager, "failure")
    }

    /**
     * The level key is added only when a tier is selected, built from its month count, so a tier
     * with month 3 gives "3个月"; result and source are always present.
     */
    fun eventClickPay(result: Boolean) {
        val map = HashMap<String, String>()
        map["key_id"] = AccountUtils.userId.toString()
        mPriceData.find { it.isSelected }?.let {
            map["level"] = "${it.month}个月"
        }
        map["result"] = if (result) "支付成功" else "支付失败"
        map["source"] = getSource()
        eventU("click_pay_vip", map)
    }

    fun eventActivity() {
        val map = HashMap<String, String>()
        map["key_id"] = AccountUtils.userId.toString()
        map["source"] = getSource()
        eventU("click_here_for_vip_details", map)
    }


    /**
     * Falls back to the same default label when there is no intent or it carries no "source"
     * extra.
     */
    fun getSource(): String {
        intent?.let {
            return it.getStringExtra("source") ?: "其他"
        }
        return "其他"
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setUseStatusBar(true)
        activityConfig.setStatusBarTransparent(true)
        activityConfig.setApplyRxBus(true)
    }

    /**
     * The pay button first shows a loading dialog that the user cannot cancel, so every branch
     * must either hide it or pass control to a path that does.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.btn_vip_pruchase_pay_now -> {
                    showLoadingDialog(cancelCancel = false)
                    val entity = mPriceData.find {
                        it.isSelected
                    }
                    // The let block ends in a when that yields Unit, so the elvis
                    // hideLoadingDialog runs only when no tier is selected.
                    entity?.let {
                        val pay = pv_pay_vip.payType
                        when (pay) {
                            PayTypeView.PAY_TYPE.JALVETEC_COIN -> {
                                // With enough coins a confirm dialog is shown; otherwise the user
                                // is sent to recharge and the loading dialog is hidden later in
                                // onActivityResult.
                                if (mBalanceHelper.isEnough(it.price)) {
                                    val dialog = CoinUseDialog.newDialog(it.price)
                                    // The first lambda hides the loader; the second starts the
                                    // coin payment with the tier id and its month count as text.
                                    dialog.callback({
                                        hideLoadingDialog()
                                    }) {
                                        mPresenter.coinPay(it.id, it.month.toString())
                                    }
                                    dialog.show(supportFragmentManager, "")
                                } else {
                                    toastS(getString(R.string.go_recharge_desc))
                                    startActivityForResult(
                                        Intent(
                                            this, RechargeActivity::class.java
                                        ), ValueOf.Pay.REQUEST_RECHARGE_CODE
                                    )
                                }
                            }
                            PayTypeView.PAY_TYPE.GOOGLE_PAY -> {
                                // Google Pay is started with the tier's store product id and its
                                // own id; without Play Services the loader is hidden and a toast
                                // is shown.
                                if (PayHelper.isGoogleApiAvailable(this)) {
                                    mPresenter.googlePay(it.googleId, it.id)
                                }else{
                                    hideLoadingDialog()
                                    toastS("Google Play Services are not available")
                                }

                            }
                            else -> {

                            }
                        }
                    } ?: hideLoadingDialog()
                }
                R.id.iv_pruchase_back -> {
                    onBackPressed()
                }
                R.id.tv_vip_eual -> {
                    goTermsOfUse()
                }
                R.id.tv_vip_policy -> {
                    goPrivacy()
                }
                else -> {}
            }
        }
    }

    /**
     * The presenter is created and the adapter attached before loadPriceList, since the price
     * callback needs both; setPayType fixes Google Pay as the default before the change callback
     * is registered.
     */
    override fun init(bundle: Bundle?) {
        StatusBarUtil.setTransparentForImageViewInFragment(this, null)
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
        mPresenter = PurchasePresenter(this, this)
        rl_vip_pruchase_price_list.apply {
            layoutManager = LinearLayoutManager(this@PurchaseVIPActivity, RecyclerView.VERTICAL, false)
            mPriceAdapter = this@PurchaseVIPActivity.getAdapter()
            adapter = mPriceAdapter
        }

        mPresenter.loadPriceList()
        tv_title.text = getS(R.string.vip_purchase_title)
        btn_vip_pruchase_pay_now.setOnClickListener(this)
        setPayType()
        setUserInfo()
        initScrollview()
        eventActivity()
        // Glide is told to skip the memory cache and use no disk cache, so this image is fetched
        // again on each visit.
        loadImage(
            this,
            "https://static.example/vip/androidvip.png",
            iv_vip_rights
        ) {
            it.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        }
        // When the pay method changes, the label is rebuilt for the selected price, and choosing
        // coins also reloads the balance, which may turn the label into a recharge prompt.
        pv_pay_vip.setChangeCallback {
            mPriceData.find { it.isSelected }?.let {
                setBottomText(it.price)
                if (pv_pay_vip.isUseJalvetecCoin()){
                    setupBalance(true)
                }

            }
        }
    }

    fun initScrollview() {
        // Scroll distance in pixels over which the top bar fades in: 200dp minus the top name bar
        // height. Example: with 200dp at 600px and that height at 150px, it is 450px, so a scrollY
        // of 225 gives alpha 0.5.
        val chatSlideY = dip2px(200f) - ViewUtils.getDimenPx(R.dimen.mine_top_name_h).toFloat()
        // Fade the top bar in as the page scrolls down
        scollview.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            val slideRate = Math.abs(scrollY) / chatSlideY
            top_ff.alpha = slideRate
        }
        iv_pruchase_back.setOnClickListener(this)
        tv_vip_eual.setOnClickListener(this)
        tv_vip_policy.setOnClickListener(this)
        ll_vip_eual.setVisible(true)
    }

    /**
     * Does nothing when no account info is stored; the nickname is cut with getSubStrEnd to 12,
     * and VIP state comes from VIPMgr for the current user id.
     */
    fun setUserInfo() {
        AccountMgr.getAccountInfo()?.run {
            loadImage(
                this@PurchaseVIPActivity,
                headImgUrl.getRealUrl(),
                iv_vip_pruchase_user_face,
                placeholder = R.drawable.def_user_icon
            )
            tv_vip_pruchase_user_name.text = LhStringUtils.getSubStrEnd(nickname!!, 12)
            val expireTime = VIPMgr.instance.getVipExpireTime()
            if (VIPMgr.instance.isVIP(AccountUtils.userId)) {
                //VIP
                if (isContinuous()) {
                    //连续包月VIP
                    tv_vip_pruchase_status.text =
                        getString(R.string.vip_expire_title, DateTools.formatTimeLimit(expireTime), "")
                    tv_vip_pruchase_watermark.text = getString(
                        R.string.vip_watermark_count,
                        JalveTecApplication.getInstance().getRemoveWaterMarkCount(AccountUtils.userId)
                    )
                    tv_vip_pruchase_watermark.setVisible(false)
                } else {
                    //普通VIP
                    tv_vip_pruchase_status.text =
                        getString(R.string.vip_expire_title, DateTools.formatTimeLimit(expireTime), "")
                    tv_vip_pruchase_watermark.text = getString(
                        R.string.vip_watermark_count,
                        JalveTecApplication.getInstance().getRemoveWaterMarkCount(AccountUtils.userId)
                    )
                    tv_vip_pruchase_watermark.setVisible(false)
                }
            } else {
                //No VIP
                tv_vip_pruchase_watermark.setVisible(false)
                // For a non-VIP user an expire time of 0 gets the never-joined text, and any other
                // value gets the expired text.
                if (expireTime == 0L) {
                    tv_vip_pruchase_status.text = getS(R.string.vip_no_join)
                } else {
                    tv_vip_pruchase_status.text = getS(R.string.vip_expire)
                }
            }
        }
    }

    /**
     * Each tier row is taken as 70dp and the outer container gets one more 70dp. Example: 3 tiers
     * at density 2 give a 420px list inside a 560px container.
     */
    fun autoRecyclerViewHeight(size: Int) {
        val dataHeight = size * ViewUtils.dip2px(70f)
        (rl_vip_pruchase_price_list.layoutParams as LinearLayout.LayoutParams).height = dataHeight
        (ll_vip_pruchase_price.layoutParams as ConstraintLayout.LayoutParams).height = dataHeight + ViewUtils.dip2px(70f)
    }

    /**
     * Hides the Alipay, WeChat and coin options and selects Google Pay, with white text on the
     * page's background.
     */
    fun setPayType() {
        pv_pay_vip.setTextColor(Color.parseColor("#FFFFFF"))
        pv_pay_vip.hideSplitLine()
        pv_pay_vip.setAlipayShow(false)
        pv_pay_vip.setWechatShow(false)
        pv_pay_vip.setCoinShow(false)
        pv_pay_vip.payType = PayTypeView.PAY_TYPE.GOOGLE_PAY
    }

    /**
     * Binds each tier row: the title uses the plural form when month is over 1, and selection
     * changes the background and text colors.
     */
    fun getAdapter(): AcrobatAdapter<VIPLevelEntity> = AcrobatAdapter<VIPLevelEntity> {
        itemDSL {
            resId(R.layout.layout_vip_price_item)
            showItem { d, p, v ->
                v.tag = p
                v.tv_vip_price_title.text = if (d.month > 1) getS(R.string.vip_purchase_item_title, d.month)
                else getS(R.string.vip_purchase_item_single_title, d.month)
                v.tv_vip_price_price.text = getS(R.string.currency_unit_title) + " ${LhStringUtils.getDisplayPrice(d.price)}"
                v.tv_vip_price_origin_price.text = getS(R.string.currency_unit_title) + " ${LhStringUtils.getDisplayPrice(d.originalPrice)}"
                v.tv_vip_price_no_discount_price.text = getS(R.string.currency_unit_title) + " ${LhStringUtils.getDisplayPrice(d.originalPrice)}"

                val selectTextColor: Int
                val backgroundRes: Int
                val subTextColor: Int
                if (d.isSelected) {
                    selectTextColor = Color.parseColor("#edc784")
                    subTextColor = Color.parseColor("#edc784")
                    backgroundRes = R.drawable.bg_vip_price_item_selected
                } else {
                    selectTextColor = Color.parseColor("#FFFFFF")
                    subTextColor = Color.parseColor("#8b8b8b")
                    backgroundRes = 0
                }
                v.tv_vip_price_sec_title.setVisible(d.isContinuous())
                // When price equals originalPrice, only the no-discount price is shown; otherwise
                // the discounted price, the original price and its title are shown.
                if (d.price.equals(d.originalPrice)) {
                    v.tv_vip_price_origin_title.setVisible(false)
                    v.tv_vip_price_origin_price.setVisible(false)
                    v.tv_vip_price_price.setVisible(false)
                    v.tv_vip_price_no_discount_price.setVisible(true)
                } else {
                    v.tv_vip_price_origin_title.setVisible(true)
                    v.tv_vip_price_origin_price.setVisible(true)
                    v.tv_vip_price_price.setVisible(true)
                    v.tv_vip_price_no_discount_price.setVisible(false)
                }
                v.setBackgroundResource(backgroundRes)
                v.tv_vip_price_title.setTextColor(selectTextColor)
                v.tv_vip_price_price.setTextColor(selectTextColor)
                v.tv_vip_price_no_discount_price.setTextColor(selectTextColor)
                v.tv_vip_price_origin_price.setTextColor(subTextColor)
                v.tv_vip_price_origin_title.setTextColor(subTextColor)
            }

            onViewCreate { _, v, _ ->
                // Select the tapped item; the item position is kept in the view tag
                v.setOnClickListener {
                    // Marks only the tapped index as selected; data starts at the first entry and
                    // stays there only if no index matches.
                    val index = it.tag as Int
                    var data = mPriceData[0]
                    for (i in 0 until mPriceData.size) {
                        mPriceData[i].isSelected = i == index
                        if (mPriceData[i].isSelected) {
                            data = mPriceData[i]
                        }
                    }
                    mPriceAdapter.notifyDataSetChanged()
                    setBottomText(data.price)
                    // The balance is reloaded only when paying with coins; otherwise the label is
                    // just set from the price.
                    setupBalance(pv_pay_vip.isUseJalvetecCoin())
                }
            }
        }
    }

    /**
     * The list is cleared before the null check, so a failed load leaves no stale tiers before the
     * screen closes.
     */
    override fun showPriceList(datas: ArrayList<VIPLevelEntity>?) {
        mPriceData.clear()
        if (datas == null) {
            toastS(R.string.vip_get_vip_price_failure)
            onBackPressed()
            return
        }
        mPriceData.addAll(datas)
        // Only a non-empty list preselects its first tier, labels the button and sizes the list;
        // the pay button is enabled either way.
        if (!mPriceData.isEmpty()) {
            mPriceData[0].isSelected = true
            setBottomText(mPriceData[0].price)
            autoRecyclerViewHeight(mPriceData.size)
        }
        mPriceAdapter.setData(mPriceData)
        btn_vip_pruchase_pay_now.isEnabled = true
        setupBalance(true)
    }

    /**
     * The selected entry is read before the balance request, so the label reflects the selection
     * at call time. With refresh, the new balance goes into the pay view and the label shows the
     * price, unless coins are chosen and fall short, in which case it shows the recharge prompt.
     */
    fun setupBalance(refresh: Boolean) {
        val entity = mPriceData.find {
            it.isSelected
        }
        if (refresh) {
            showLoadingDialog()
            mBalanceHelper.refreshBalance {
                hideLoadingDialog()
                pv_pay_vip.setCoinBalance(it)
                entity?.let {
                    if (pv_pay_vip.isUseJalvetecCoin()) {
                        if (mBalanceHelper.isEnough(entity.price)) {
                            setBottomText(entity.price)
                        } else {
                            btn_vip_pruchase_pay_now.text = getString(R.string.go_recharge_desc)
                        }
                    } else {
                        setBottomText(entity.price)
                    }
                }
            }
        }else{
            entity?.let {
                setBottomText(it.price)
            }
        }

    }

    /**
     * The unit follows the pay type. Example: price "30" with coins gives "30来画币", which is passed
     * into the pay_now_tips string.
     */
    fun setBottomText(price: String) {
        val unit = if (pv_pay_vip.payType == PayTypeView.PAY_TYPE.JALVETEC_COIN) {
            "来画币"
        } else {
            getS(R.string.currency_unit_text)
        }
        btn_vip_pruchase_pay_now.text = getString(R.string.pay_now_tips, price + unit)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Always hides the loading dialog left open when recharge was launched, and reloads the
        // balance only after a successful recharge.
        hideLoadingDialog()
        if (requestCode == ValueOf.Pay.REQUEST_RECHARGE_CODE && resultCode == Activity.RESULT_OK) {
            setupBalance(true)
        }
    }
}
