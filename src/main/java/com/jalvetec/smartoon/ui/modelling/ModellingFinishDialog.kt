/*
 * A confirmation dialog that shows an optional bitmap and button text, runs a callback when the OK
 * button is tapped and then dismisses itself. Callers chain icon, ok and callback before showing
 * it. init copies the stored text and bitmap into the views once the layout exists, so values set
 * after that are not shown.
 */
package com.jalvetec.smartoon.ui.modelling

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.layout_modelling_finish_dialog.*

class ModellingFinishDialog : BaseDialogFragment(), View.OnClickListener {

    override fun getResId(): Int {
        return R.layout.layout_modelling_finish_dialog
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_dark)
        builder.setOutSideFinish(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        iv_dialog_bg.round(4f, Color.parseColor("#f8f8f8"))
        tv_ok.round(2f, Color.parseColor("#d20000"))
        tv_ok.setOnClickListener(this)

        // A null value keeps the layout's own text; the icon below follows the same rule.
        strOk?.let {
            tv_ok.text = it
        }

        icon?.let {
            iv_content.setImageBitmap(it)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_ok -> {
                // If callback was never called, the field is never set, so the button only
                // dismisses the dialog.
                if (::okCallBack.isInitialized) okCallBack.invoke()
                dismissAllowingStateLoss()
            }
        }
    }

    private var strOk: String? = null
    private var icon: Bitmap? = null

    //创建自定义dialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, theme) {
            /**
             * Back closes the dialog with state loss allowed, the same way the OK button does.
             */
            override fun onBackPressed() {
                dismissAllowingStateLoss()
            }
        }
    }

    private lateinit var okCallBack: () -> Unit

    fun callback(ok: () -> Unit = {}): ModellingFinishDialog {
        this.okCallBack = ok
        return this
    }

    fun icon(bitmap: Bitmap?) : ModellingFinishDialog {
        this.icon = bitmap
        return this
    }

    fun ok(text: String): ModellingFinishDialog {
        this.strOk = text
        return this
    }

}
