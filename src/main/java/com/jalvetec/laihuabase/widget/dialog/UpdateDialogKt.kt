/*
 * Builds an UpdateDialog whose argument bundle holds title, desc and isForce under exactly the
 * keys UpdateDialog.init reads.
 */
@file:JvmName("UpdateDialogKt")

package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle

fun getUpdateDialog(title:String,desc:String,isForce:Boolean):UpdateDialog{
    val bundle = Bundle()
    bundle.putString("desc",desc)
    bundle.putString("title",title)
    bundle.putBoolean("isForce",isForce)
    val updateDialog = UpdateDialog()
    updateDialog.arguments = bundle
    return updateDialog
}
