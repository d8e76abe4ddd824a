/*
 * A blocking progress dialog: its owner calls process with a percentage to update the bar and
 * label, and with finish set to true to close it. Back is ignored, so only that call dismisses it.
 */
package com.jalvetec.smartoon.ui.modelling

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.layout_modelling_progress_dialog.*

class ModellingProgressDialog : BaseDialogFragment(), IModellingProgress {


    override fun getResId(): Int {
        return R.layout.layout_modelling_progress_dialog
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_dark)
    }

    override fun init(savedInstanceState: Bundle?) {
        iv_dialog_bg.round(4f, Color.parseColor("#f8f8f8"))
    }

    //创建自定义dialog
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                // The progress dialog cannot be closed with the back key
            }
        }
    }

    override fun process(finish: Boolean, progress: Int) {
        // Finishing returns before touching the views, so the progress value is ignored in that
        // case.
        if (finish) {
            dismissAllowingStateLoss()
            return
        }
        progress_bar.progress = progress
        // For a progress of 42 the label reads 42%.
        tv_progress.text = "$progress" + "%"
    }

}
