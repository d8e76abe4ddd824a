/*
 * Builds a PayFailureDialog, putting each value into its Bundle only when the validation helper
 * sees it as non-empty. Blank defaults therefore leave those keys out, and the dialog keeps its
 * layout text.
 */
@file:JvmName("PayFailureDialogKt")

package com.jalvetec.smartoon.ui.vip

import android.os.Bundle
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools

fun getPayFailureDialog(errStr: String = "", content: String = "", title: String = ""): PayFailureDialog {
    val args = Bundle()
    if (!FormatValidationTools.isEmpty(errStr)) {
        args.putString("errStr", errStr)
    }
    if (!FormatValidationTools.isEmpty(content)) {
        args.putString("content", content)
    }
    if (!FormatValidationTools.isEmpty(title)) {
        args.putString("title", title)
    }
    return PayFailureDialog().apply { arguments = args }
}
