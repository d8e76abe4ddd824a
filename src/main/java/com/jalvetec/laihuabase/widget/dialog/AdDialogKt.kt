package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle

/**
 * The ad dialog showing the image at url (a cached file path or a link).
 */
fun getDialogInstance(url: String): AdDialog {
    val bundle = Bundle()
    bundle.putString("url", url)
    return AdDialog().apply { arguments = bundle }
}
