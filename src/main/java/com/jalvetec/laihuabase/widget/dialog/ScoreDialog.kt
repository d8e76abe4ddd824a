/*
 * Asks the user to rate, with three buttons for feedback, later and rating. Each button runs its
 * callback if callback() has set one, then dismisses the dialog. Each time init runs, it stores
 * the current time under "score_dialog_last_show_time" in SPUtils. The back key also dismisses the
 * dialog but runs no callback.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.android.laihuabase.R
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.base.BaseDialogFragment

class ScoreDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * These stay uninitialized until callback() is called, which is why onClick checks
     * isInitialized before invoking each one.
     */
    lateinit var scoreCallback:()->Unit
    lateinit var feedbackCallback:()->Unit
    lateinit var laterCallback:()->Unit
    override fun getResId(): Int = R.layout.dialog_get_score

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_get_score_feedbak).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_get_score_later).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_get_score_ok).setOnClickListener(this)
        //记录此次展示的时间
        SPUtils.putLong("score_dialog_last_show_time",System.currentTimeMillis())
    }

    override fun onClick(v: View?) {
        v?.apply {
            when(v.id) {
                R.id.tv_get_score_feedbak -> {
                    if (this@ScoreDialog::feedbackCallback.isInitialized) feedbackCallback.invoke()
                    // Allowing state loss lets the dismiss go through even if the host's state has
                    // already been saved.
                    dismissAllowingStateLoss()
                }
                R.id.tv_get_score_later -> {
                    if (this@ScoreDialog::laterCallback.isInitialized) laterCallback.invoke()
                    dismissAllowingStateLoss()
                }
                R.id.tv_get_score_ok -> {
                    if (this@ScoreDialog::scoreCallback.isInitialized) scoreCallback.invoke()
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {

    }

    /**
     * The defaults are empty lambdas, so after any call all three callbacks are initialized. It
     * returns this so it can be chained before showing.
     */
    fun callback(score:()->Unit={}, feedback:()->Unit={}, later:()->Unit={}) : ScoreDialog {
        this.scoreCallback = score
        this.feedbackCallback = feedback
        this.laterCallback = later
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached. theme is the style set on this
        // DialogFragment.
        return object : Dialog(activity!!, theme){
            /**
             * This closes the dialog without invoking laterCallback, unlike the later button.
             */
            override fun onBackPressed() {
                this@ScoreDialog.dismissAllowingStateLoss()
            }
        }
    }
}
