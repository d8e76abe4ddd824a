package com.jalvetec.laihuabase.widget.dialog

import android.content.Context
import android.os.Bundle

/**
 * Resolves the three string resource ids and delegates to the String overload, so left becomes the
 * negative button, right the positive button and title the title text.
 */
fun getDialogInstance(context: Context, left: Int, right: Int, title: Int, canTouchoutslide: Boolean = false): CommonDialog {
    return getDialogInstance(context.resources.getString(left), context.resources.getString(right),context.resources.getString(title),
        canTouchoutslide)
}

fun getDialogInstance(left: String, right: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    // The Bundle is filled but never passed to the builder or the dialog, so these keys reach
    // nothing; the builder calls below decide what is shown.
    val args = Bundle()
    args.putString("left",left)
    args.putString("right",right)
    args.putString("title",title)
    args.putBoolean("touch_out_slide",canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}
/**
 * Same as the two-button dialog, plus desc passed to setDescription_2.
 */
fun getDescDialogInstance(left: String, right: String,desc:String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("left",left)
    args.putString("right",right)
    args.putString("title",title)
    args.putBoolean("touch_out_slide",canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setDescription_2(desc)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}

/**
 * Three-button variant: center is set as the normal button between the negative (left) and
 * positive (right) ones.
 */
fun getDialogInstance(left: String, right: String,center: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("left", left)
    args.putString("right", right)
    args.putString("title", title)
    args.putString("center", center)
    args.putBoolean("touch_out_slide", canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setNormalButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}

/**
 * Single-button variant: center is set as the positive button text and no negative button is set.
 */
fun getDialogInstance(center: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("center", center)
    args.putBoolean("touch_out_slide", canTouchoutslide)
    args.putString("title", title)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}
