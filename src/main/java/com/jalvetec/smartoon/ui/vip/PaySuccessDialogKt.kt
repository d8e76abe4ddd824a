/*
 * Builds a PaySuccessDialog whose arguments always hold all three keys, even as empty strings. The
 * dialog ignores empty text, and the default hideTitle of false makes the title VISIBLE.
 */
@file:JvmName("PaySuccessDialogKt")

package com.jalvetec.smartoon.ui.vip

import android.os.Bundle

fun getPaySuccessDialog(title: String = "", description: String = "", hideTitle: Boolean = false): PaySuccessDialog {
    val dialog = PaySuccessDialog()
    val args = Bundle()
    args.putString("title", title)
    args.putString("desc", description)
    args.putBoolean("hideTitle", hideTitle)
    dialog.arguments = args
    return dialog
}
