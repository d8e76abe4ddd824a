/*
 * Shows a consent dialog with two tappable links in its description, one for the terms page and
 * one for the privacy page. Its cancel and OK buttons run callbacks that the caller supplies. The
 * caller must assign cancelClick and okClick before the buttons are tapped. init wires up the
 * listeners and installs the lazily built text.
 */
package com.jalvetec.smartoon.ui.splash

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.goJalvetecProtocol
import com.jalvetec.smartoon.utils.goPrivacy
import kotlinx.android.synthetic.main.dialog_eula_tips.*

class EULATipsDialog: BaseDialogFragment(), View.OnClickListener {

    override fun getResId() = R.layout.dialog_eula_tips

    override fun init(savedInstanceState: Bundle?) {
        tv_eula_cancel.setOnClickListener(this)
        tv_eula_ok.setOnClickListener(this)
        tv_eula_desc.text = clickSpan
        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick handlers;
        // without it the spans only change how the text looks.
        tv_eula_desc.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background that LinkMovementMethod paints over a link
        // while it is pressed.
        tv_eula_desc.highlightColor = ViewUtils.getColor(android.R.color.transparent)
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
    }

    override fun onBack() {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_eula_cancel -> {
                // If the callback was never assigned, the tap is ignored and the dialog stays open
                // instead of throwing UninitializedPropertyAccessException.
                if (::cancelClick.isInitialized) {
                    cancelClick.invoke()
                    // dismissAllowingStateLoss lets the dialog close even after the host has saved
                    // its state.
                    dismissAllowingStateLoss()
                }
            }
            R.id.tv_eula_ok -> {
                if (::okClick.isInitialized) {
                    okClick.invoke()
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    // Ranges 84..96 and 99..113 cover the terms-of-use and privacy-policy titles
    private val clickSpan by lazy {
        // The span offsets are fixed character indices into this literal, with exclusive ends, so
        // any edit to the text before or inside the titles must shift them. An index past the text
        // length makes setSpan throw.
        SpannableString("In order for you to better use to draw the video, please fully read and understand\n\u300aTerms of use\u300b\u548c\u300aPrivacy Policy\u300b\n1.We will collect and use information in accordance with the privacy policy, but we will not conduct mandatory bundled information collection because we agree to this privacy policy.\n2.The camera, microphone, and photo album permissions will not be turned on by default, and will only be used for the realization of functions or services after express authorization, and will not collect information through your authorized permissions when the functions or services are not needed.\nIf you agree, please click the button below to accept our service.").apply {
            setSpan(object : ClickableSpan(){
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Both links use this colour with no underline.
                    ds.color = Color.parseColor("#00A6FF")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                   // context is null once the fragment is detached, and then the tap does nothing.
                   context?.apply {
                       goJalvetecProtocol()
                   }
                }

            }, 84, 96, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            setSpan(object : ClickableSpan(){
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#00A6FF")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    context?.apply {
                        goPrivacy()
                    }
                }

            }, 99, 113, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Read only in onClick.
    lateinit var cancelClick: () -> Unit

    lateinit var okClick: () -> Unit
}
