/*
 * Opens in a transparent full-screen style, caps the field at textCountLimit, then prefills it
 * with the sprite's trimmed text. On confirm it sends usableUText and the colour back to the
 * caller and dismisses. The caller must set textCountLimit and iCustomShareView before the view is
 * created, because they are only read in onViewCreated and in the click handler.
 */
package com.jalvetec.smartoon.ui.creative.text

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.maxInputNum
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.share.ICustomShare
import kotlinx.android.synthetic.main.fragment_add_text2.*

/**
 * Full-screen transparent dialog that edits the share screen's slogan, passed as a TextSprite
 * under "change_text_bundle"; the text, at most textCountLimit characters, goes back through
 * iCustomShareView with the sprite's colour.
 */
class AddTextFragment : DialogFragment() {
    // Passed to maxInputNum once in onViewCreated, so changing it after the view exists does not
    // reach the field.
    var textCountLimit = 400
    // The slogan editor has no size control to show, so this only records the caller's choice.
    var showTextSize = true
    var iCustomShareView: ICustomShare? = null
    // Read lazily from the arguments and null when the fragment has none; when arguments exist,
    // the key must hold a TextSprite for the cast to succeed.
    private val textSprite by lazy { arguments?.let { it.get("change_text_bundle") as TextSprite } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentFullScreenActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_add_text2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        add_text_et.maxInputNum(textCountLimit)
        textSprite?.run {
            add_text_et.setText(text.trim())
            // Puts the cursor after the prefilled text, so typing continues the slogan.
            add_text_et.setSelection(add_text_et.text.toString().length)
        }
        add_text_sure.click {
            // A blank slogan is not taken; the old one stays.
            if (add_text_et.text.toString().isNotBlank()) {
                // With no sprite or no font colour, the slogan is sent as white (#FFFFFF).
                iCustomShareView?.setText(add_text_et.usableUText, Color.parseColor(textSprite?.font?.color ?: "#FFFFFF"))
            }
            // The dialog closes whether or not text was sent, even if the host's state is already
            // saved.
            dismissAllowingStateLoss()
        }
        add_text_cancel.click { dismissAllowingStateLoss() }
        add_text_clear_all_text.click { add_text_et.clearContent() }
    }
}
