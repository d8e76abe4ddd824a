/*
 * Shows a payment-success dialog that fills the title and description from arguments only when
 * they are non-empty and sets the title's visibility from "hideTitle". The OK button runs the
 * callback, whether set through setCallback or okClick, if there is one, and then dismisses even
 * after state has been saved.
 */
package com.jalvetec.smartoon.ui.vip

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R

class PaySuccessDialog: BaseDialogFragment(), View.OnClickListener {

    lateinit var okClick: () -> Unit

    override fun init(savedInstanceState: Bundle?) {
        arguments?.let {
            it.getString("title")?.let{t ->
                if (!LhStringUtils.isEmpty(t)) {
                    requireView().findViewById<TextView>(R.id.tv_title).text = t
                }
            }
            it.getString("desc")?.let { t ->
                if (!LhStringUtils.isEmpty(t)) {
                    requireView().findViewById<TextView>(R.id.tv_content).text = t
                }
            }
            // INVISIBLE, unlike GONE, keeps the title's space so the layout does not shift; a
            // missing key leaves the layout's own visibility.
            if (it.containsKey("hideTitle")) {
                val hideTitle = it.getBoolean("hideTitle")
                requireView().findViewById<TextView>(R.id.tv_title).visibility =
                    if (hideTitle) View.INVISIBLE else View.VISIBLE
            }
        }
        requireView().findViewById<TextView>(R.id.tv_ok).setOnClickListener(this)
    }

    /**
     * Does the same as assigning okClick directly.
     */
    fun setCallback(callback: () -> Unit) {
        okClick = callback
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
        return R.layout.dialog_pay_success
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
    }
}
