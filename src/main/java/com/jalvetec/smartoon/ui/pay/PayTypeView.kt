/*
 * A custom row list that lets the user pick one of four payment methods and marks the choice with
 * a selected or normal check icon. The choice is an Int in mType. It changes when a row is tapped,
 * when payType is assigned, or when setDefaultPayType moves it after one of the set...Show methods
 * hides a row. Each change ends in refreshPayType, which repaints all four icons. Only the
 * two-argument constructor calls init, which inflates the layout and attaches the row click
 * listeners.
 */
package com.jalvetec.smartoon.ui.pay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.jalvetec.business.pay.BalanceHelper
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.layout_pay_choose.view.*

class PayTypeView : LinearLayout, View.OnClickListener {

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        init()
    }

    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

    // This is set only through setChangeCallback, and onClick checks isInitialized, so taps still
    // work when no callback is registered.
    private lateinit var mChangeCallback: () -> Unit

    // This holds one of the PAY_TYPE constants and starts as WECHAT, even if that row is later
    // hidden, until a set...Show call moves it.
    var mType = PAY_TYPE.WECHAT

    fun setChangeCallback(callback: () -> Unit = {}) {
        mChangeCallback = callback
    }

    // The setter repaints the icons, but unlike onClick it neither invokes the change callback nor
    // skips hidden rows.
    var payType: Int
        get() = mType
        set(type) {
            this.mType = type
            refreshPayType()
        }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.cl_buy_buy_alipay -> mType = PAY_TYPE.ALIPAY
                R.id.cl_buy_buy_wechat -> mType = PAY_TYPE.WECHAT
                R.id.cl_buy_buy_coin -> mType = PAY_TYPE.JALVETEC_COIN
                R.id.cl_buy_buy_google_pay -> mType = PAY_TYPE.GOOGLE_PAY
            }
            // The callback runs before the icons are repainted, and it fires even when the tapped
            // row was already selected.
            if (::mChangeCallback.isInitialized) mChangeCallback()
            refreshPayType()
        }
    }

    // Each visibility setter re-picks the selection, so hiding the selected row moves the choice
    // forward to the next shown row.
    fun setCoinShow(isShow: Boolean) {
        cl_buy_buy_coin.setVisible(isShow)
        setDefaultPayType()
    }

    fun setWechatShow(isShow: Boolean) {
        cl_buy_buy_wechat.setVisible(isShow)
        setDefaultPayType()
    }

    fun setAlipayShow(isShow: Boolean) {
        cl_buy_buy_alipay.setVisible(isShow)
        setDefaultPayType()
    }

    fun setGooglePayShow(isShow: Boolean) {
        cl_buy_buy_google_pay.setVisible(isShow)
        setDefaultPayType()
    }

    // Steps along the fixed cycle WECHAT, ALIPAY, JALVETEC_COIN, GOOGLE_PAY, back to WECHAT,
    // past hidden rows, so the selection lands on a shown one; with all four hidden it comes back
    // to where it started.
    private fun setDefaultPayType() {
        // Four passes are enough for a full lap. For example, with WECHAT and ALIPAY hidden and
        // mType set to WECHAT, pass one moves it to ALIPAY and pass two to JALVETEC_COIN. Passes
        // three and four then leave it there, since the coin row is shown.
        repeat(4) {
            when {
                cl_buy_buy_wechat.visibility != View.VISIBLE && mType == PAY_TYPE.WECHAT -> {
                    mType = PAY_TYPE.ALIPAY
                }
                cl_buy_buy_alipay.visibility != View.VISIBLE && mType == PAY_TYPE.ALIPAY -> {
                    mType = PAY_TYPE.JALVETEC_COIN
                }
                cl_buy_buy_coin.visibility != View.VISIBLE && mType == PAY_TYPE.JALVETEC_COIN -> {
                    mType = PAY_TYPE.GOOGLE_PAY
                }
                cl_buy_buy_google_pay.visibility != View.VISIBLE && mType == PAY_TYPE.GOOGLE_PAY -> {
                    mType = PAY_TYPE.WECHAT
                }
            }
        }
        refreshPayType()
    }

    fun setTextColor(color: Int) {
        tv_pay_alipay.setTextColor(color)
        tv_pay_coin.setTextColor(color)
        tv_pay_wechat.setTextColor(color)
        tv_pay_coin_balance.setTextColor(color)
        tv_pay_google_pay.setTextColor(color)
    }

    fun hideSplitLine() {
        view_wechat.setVisible(false)
        view_coin.setVisible(false)
        view_google.setVisible(false)
    }

    fun setCoinBalance(balance: Float) {
        // errorBalance is compared exactly and shown as BalanceHelper.displayErrorBalance. Other
        // values print through Float.toString, so 12.5 shows as "12.5" and 3 shows as "3.0".
        if (balance == BalanceHelper.errorBalance) {
            tv_pay_coin_balance.text = resources.getString(R.string.balance_left_tips, BalanceHelper.displayErrorBalance)
        } else {
            tv_pay_coin_balance.text = resources.getString(R.string.balance_left_tips, balance.toString())
        }
    }

    fun isUseJalvetecCoin(): Boolean {
        return mType == PAY_TYPE.JALVETEC_COIN
    }

    // An mType outside 0..3 matches no branch and leaves the icons as they were.
    fun refreshPayType() {
        if (mType == PAY_TYPE.ALIPAY) {
            iv_pay_check_alipay.setImageResource(R.drawable.icon_pay_selected)
            iv_pay_check_wechat.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_coin.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_google_pay.setImageResource(R.drawable.icon_pay_normal)
        } else if (mType == PAY_TYPE.WECHAT) {
            iv_pay_check_wechat.setImageResource(R.drawable.icon_pay_selected)
            iv_pay_check_alipay.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_coin.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_google_pay.setImageResource(R.drawable.icon_pay_normal)
        } else if (mType == PAY_TYPE.JALVETEC_COIN) {
            iv_pay_check_coin.setImageResource(R.drawable.icon_pay_selected)
            iv_pay_check_wechat.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_alipay.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_google_pay.setImageResource(R.drawable.icon_pay_normal)
        } else if (mType == PAY_TYPE.GOOGLE_PAY) {
            iv_pay_check_coin.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_wechat.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_alipay.setImageResource(R.drawable.icon_pay_normal)
            iv_pay_check_google_pay.setImageResource(R.drawable.icon_pay_selected)
        }
    }

    fun init() {
        // The layout is inflated with a null root, so attachToRoot has no effect and its root
        // layout params are not applied. addView then places it inside this LinearLayout with
        // default params.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_pay_choose, null, true)
        view.findViewById<View>(R.id.cl_buy_buy_alipay).setOnClickListener(this)
        view.findViewById<View>(R.id.cl_buy_buy_wechat).setOnClickListener(this)
        view.findViewById<View>(R.id.cl_buy_buy_coin).setOnClickListener(this)
        view.findViewById<View>(R.id.cl_buy_buy_google_pay).setOnClickListener(this)
        addView(view)
        refreshPayType()
    }


    // These are plain Int constants rather than an enum, so mType and payType accept any Int.
    interface PAY_TYPE {
        companion object {
            val WECHAT = 0
            val ALIPAY = 1
            val JALVETEC_COIN = 2
            val GOOGLE_PAY = 3
        }
    }
}
