/*
 * Size helpers: dp to px conversion, lengths as fractions of the screen, and layout-param updates
 * that size one side of a view from the other.
 */
package com.jalvetec.framework.utils.function

import android.view.View
import android.widget.ProgressBar
import com.jalvetec.framework.utils.ViewUtils

fun Float.dip2px(): Int = ViewUtils.dip2px(this)

@JvmName("dip2pxOf")
fun dip2px(dp: Float): Int = ViewUtils.dip2px(dp)

/**
 * The length that is member/denominator of the screen width, e.g. (3, 2) gives two thirds.
 */
fun computeDisWithScreenW(denominator: Int, member: Int): Int = ViewUtils.computeDistanceWithPhoneWidth(denominator, member)

/**
 * Applies the same fraction rule to the screen height.
 */
fun computeDisWithPhoneHeight(denominator: Int, member: Int): Int = ViewUtils.computeDistanceWithPhoneHeight(denominator, member)

/**
 * Sets the height to width x ratio once the view is laid out.
 */
fun View.computeHeightWithW(ratio: Float) {
    // Posting waits until the view has been laid out, so width is its real size. For example,
    // width 300 and ratio 0.5 give height 150.
    post { updateWH(h = (width * ratio).toInt()) }
}

fun View.computeWidthWithH(ratio: Float) {
    post { updateWH(w = (height * ratio).toInt()) }
}

fun ProgressBar.computeWidthWithScreenW(ratio: Float) {
    // There is no post here, because the screen width does not depend on layout.
    updateWH(w = (ViewUtils.screenWidth * ratio).toInt())
}

/**
 * The defaults read the current params, so a side that is left out keeps its value. Assigning
 * layoutParams back requests a new layout.
 */
fun View.updateWH(w: Int = layoutParams.width, h: Int = layoutParams.height) {
    val lp = layoutParams
    lp.width = w
    lp.height = h
    layoutParams = lp
}
