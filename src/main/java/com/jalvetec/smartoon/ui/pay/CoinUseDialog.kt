/*
 * A confirmation dialog that shows a price passed in through its arguments bundle and runs
 * caller-supplied cancel or ok actions before dismissing itself. newDialog stores the price under
 * the "price" key, init reads it back into the message text, and callback registers the two
 * actions. onClick invokes an action only if callback was called beforehand. A back press
 * dismisses the dialog without running either action.
 */
package com.jalvetec.smartoon.ui.pay

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.dialog_vip_tips.*

class CoinUseDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * init asserts that arguments is non-null, so a dialog created without this factory throws
         * when init runs.
         */
        fun newDialog(price: String): CoinUseDialog {
            val dialog = CoinUseDialog()
            val bundle = Bundle()
            bundle.putString("price", price)
            dialog.arguments = bundle
            return dialog
        }
    }

    private var strTips: String? = null
    private var strOk: String? = null
    private var strCancel: String? = null
    private var upStyle = false
    private lateinit var cancelCallBack: () -> Unit
    private lateinit var okCallBack: () -> Unit

    override fun getResId(): Int {
        return R.layout.dialog_vip_tips
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_dark)
    }

    override fun init(savedInstanceState: Bundle?) {
        tv_cancel.setOnClickListener(this)
        tv_ok.setOnClickListener(this)
        val price = arguments!!.getString("price")
        with(tv_content){
            gravity = Gravity.CENTER
            text = getString(R.string.coin_use_tips, price)
        }
        tv_ok.text = getString(R.string.ok)
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.tv_cancel -> {
                    // The isInitialized check lets the buttons work even when callback was never
                    // called; callback sets both lambdas together, so both are set or neither is.
                    if (::cancelCallBack.isInitialized) cancelCallBack.invoke()
                    dismissAllowingStateLoss()
                }
                R.id.tv_ok -> {
                    if (::okCallBack.isInitialized) okCallBack.invoke()
                    dismissAllowingStateLoss()
                }
                else -> {
                }
            }
        }
    }

    fun callback(cancel: () -> Unit = {}, ok: () -> Unit = {}): CoinUseDialog {
        cancelCallBack = cancel
        okCallBack = ok
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A back press dismisses the dialog without invoking cancelCallBack, unlike the cancel
        // button.
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                dismissAllowingStateLoss()
            }
        }
    }
}
