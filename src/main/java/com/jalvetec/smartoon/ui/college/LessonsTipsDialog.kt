/*
 * Dialog fragment that shows a tips text with a close button. init copies strTips into the view
 * once, so setTips has to be called before the dialog is shown. Only the close icon and the back
 * key dismiss the dialog.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R

class LessonsTipsDialog: BaseDialogFragment(), View.OnClickListener {

    /**
     * Null keeps the text that the layout defines.
     */
    private var strTips: String? = null

    override fun initFragmentConfig(fragmentConfig: BaseDialogFragment.DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_dark)
    }
    override fun getResId(): Int {
        return R.layout.dialog_lessons_tips
    }

    override fun init(savedInstanceState: Bundle?) {
        // Taps on the container go to onClick but hit the empty branch, so touching the background
        // does not dismiss.
        requireView().findViewById<ConstraintLayout>(R.id.dialog_lessons_tips).setOnClickListener(this)
        requireView().findViewById<View>(R.id.iv_close).setOnClickListener(this)
        strTips?.let {
            requireView().findViewById<TextView>(R.id.tv_content).text = it
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.iv_close -> dismissAllowingStateLoss()
            else -> {}
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A Dialog subclass so that the back key goes through dismissAllowingStateLoss.
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Returns this for chaining, e.g. LessonsTipsDialog().setTips(text) before showing.
     */
    fun setTips(tips: String): LessonsTipsDialog {
        strTips = tips
        return this
    }
}
