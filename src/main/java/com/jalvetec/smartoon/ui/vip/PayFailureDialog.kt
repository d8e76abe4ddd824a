/*
 * Shows a payment-failure dialog whose error code, body and title come from optional argument
 * keys, and leaves the layout's own text in place for any key that is absent. Pressing OK runs the
 * caller's okClick, if one was assigned, and then dismisses the dialog even after state has been
 * saved.
 */
package com.jalvetec.smartoon.ui.vip

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

class PayFailureDialog: BaseDialogFragment(), View.OnClickListener {

    /**
     * The caller assigns this directly, and it is never stored in arguments, so a recreated dialog
     * starts without it and onClick skips the call.
     */
    lateinit var okClick: () -> Unit

    /**
     * Uses requireView, so it must run only after the layout is inflated; a present "errStr" also
     * makes the error-code row visible.
     */
    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_ok).setOnClickListener(this)
        arguments?.let {
            if (it.containsKey("errStr")) {
                setErrText(it.getString("errStr")!!)
            }
            if (it.containsKey("content")) {
                setContent(it.getString("content")!!)
            }
            if (it.containsKey("title")) {
                setTitle(it.getString("title")!!)
            }
        }
    }

    private fun setContent(content: String) {
        requireView().findViewById<TextView>(R.id.tv_content).text = content
    }

    private fun setTitle(title: String) {
        requireView().findViewById<TextView>(R.id.tv_title).text = title
    }

    private fun setErrText(str: String) {
        // Puts the localized code label, a space and then the given value into the row.
        requireView().findViewById<TextView>(R.id.tv_err_code).text = "${getString(R.string.pay_failure_dialog_code)} $str"
        requireView().findViewById<TextView>(R.id.tv_err_code).setVisible(true)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_ok) {
            if (::okClick.isInitialized) {
                okClick.invoke()
            }
            dismissAllowingStateLoss()
        }
    }

    override fun getResId(): Int {
        return R.layout.dialog_pay_failure
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
    }
}
