/*
 * Builds a dialog from either a layout resource or an existing view, with no title bar and a
 * transparent window background. It then runs the caller's onCreate callback with the content view
 * and the dialog, and returns the dialog without showing it. askDialog instead sets up an
 * AlertBuilder through a receiver lambda.
 */
package com.jalvetec.laihuabase.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.android.laihuabase.R

fun askDialog(ctx: Context, title: String = "", init: AlertBuilder.() -> Unit): AlertBuilder {
    val builder = AlertBuilder(ctx, title)
    builder.init()
    return builder
}

fun dialog(context: Context, id: Int, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
           onCreate: (view: View, dialog: Dialog) -> Unit): Dialog {
    val dialog = Dialog(context)
    // The layout is inflated with a null parent, so its root layout params are dropped. The width
    // and height passed to setContentView set the size instead, and they default to full width and
    // content height.
    val view = LayoutInflater.from(context).inflate(id, null)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(view, ViewGroup.LayoutParams(width, height)) //自定义ViewGroup.LayoutParams值
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    onCreate(view, dialog)
    return dialog
}

fun dialog(context: Context, view: View, width: Int = ViewGroup.LayoutParams.MATCH_PARENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
           onCreate: (view: View, dialog: Dialog) -> Unit): Dialog {
    val dialog = Dialog(context, R.style.DialogFullScreen)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.addFlags(WindowManager.LayoutParams
            .FLAG_FULLSCREEN)
    dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    // A view can have only one parent. Detaching it first lets a view reused from an earlier
    // dialog become content again without an IllegalStateException.
    view.parent?.let {
        (it as ViewGroup).removeView(view)
    }
    dialog.setContentView(view, ViewGroup.LayoutParams(width, height)) //自定义ViewGroup.LayoutParams值
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    onCreate(view, dialog)
    return dialog
}
