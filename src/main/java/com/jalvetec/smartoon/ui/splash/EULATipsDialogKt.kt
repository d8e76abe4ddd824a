/*
 * Builds an EULATipsDialog and attaches an empty arguments Bundle.
 */
@file:JvmName("EULATipsDialogKt")

package com.jalvetec.smartoon.ui.splash

import android.os.Bundle

fun getEULADialog(): EULATipsDialog {
    val bundle = Bundle()
    return EULATipsDialog().apply {
        arguments = bundle
    }
}
