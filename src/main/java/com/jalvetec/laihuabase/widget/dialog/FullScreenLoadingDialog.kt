/*
 * Shows a full-screen loading dialog with a progress bar, a percentage text and a tips text, and
 * by default it cannot be dismissed. onCreate sets the style and blocks cancelling. onStart
 * stretches the window to full size over a transparent background. onViewCreated rounds and sizes
 * the progress bar. setProgress and setText find their views through requireView, so they work
 * only once the fragment's view exists.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.laihuabase.R
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.computeWidthWithScreenW
import com.jalvetec.framework.utils.function.round

class FullScreenLoadingDialog : DialogFragment() {

    /**
     * Fraction of screen width given to the progress bar; it is read only in onViewCreated, so
     * changing it afterwards does not resize a bar that is already shown.
     */
    var progressWidthRatio: Float = 0.5733333F
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE,R.style.DialogFragmentTheme)
        // Back presses and outside taps cannot close the dialog until setCanBack(true) is called.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_full_screen_loading, null)
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, and setting its layout here makes the dialog fill the
        // screen instead of wrapping its content.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress).round(5F)
        requireView().findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress)
            .computeWidthWithScreenW(progressWidthRatio)
    }

    fun setCanBack(cancel: Boolean) {
        this.isCancelable = cancel
    }

    /**
     * Highest progress applied so far; it is never reset, so a reused instance ignores values
     * below an earlier peak.
     */
    private var mLastProcess: Int = 0
    fun setProgress(progress: Int, isNotUpdateText: Boolean = false) {
        // Progress never moves backward: after 40, a call with 30 changes neither the bar nor the
        // text, while 40 again is applied.
        if (progress >= mLastProcess) {
            mLastProcess = progress
            requireView().findViewById<ProgressBar>(R.id.pg_dialog_full_screen_progress)?.apply {
                this.progress = progress
            }
            // With isNotUpdateText left false, a progress of 25 also sets the text to "25%".
            if (!isNotUpdateText) {
                requireView().findViewById<TextView>(R.id.tv_dialog_full_screen_progress)?.apply {
                    this.text = "$progress%"
                }
            }
        }
    }

    /**
     * textRes is a resource id, which getS turns into the displayed string.
     */
    fun setText(textRes: Int) {
        requireView().findViewById<TextView>(R.id.tv_dialog_full_screen_tips)?.apply {
            this.text = textRes.getS()
        }
    }

    fun setText(text: String) {
        requireView().findViewById<TextView>(R.id.tv_dialog_full_screen_tips)?.apply {
            this.text = text
        }
    }
}
