/*
 * View extensions for backgrounds and state-driven looks. Rounded shapes are made through
 * RoundDrawable. StateListDrawable and ColorStateList pairs use one state (selected, pressed or
 * checked) to switch between a normal value and another one. The view's own state drives that
 * switch, so callers only change isSelected or isChecked, while pressing is handled by the view.
 * Resource ids are turned into drawables through getResDrawable. TextDrawables lets a block edit a
 * TextView's compound drawables.
 */
package com.jalvetec.framework.utils.function

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import com.jalvetec.framework.utils.ViewUtils

/**
 * Round corners of radius dp on a background of solidColor, outlined when strokeWidth (px) is
 * above 0.
 */
fun View.round(radius: Float = 0f, solidColor: Int = Color.WHITE, strokeWidth: Float = 0f, strokeColor: Int = 0) {
    // Only the radius is converted from dp; the stroke width is passed on as px.
    background = RoundDrawable(ViewUtils.dip2pxReal(radius), solidColor, strokeWidth, strokeColor).build()
}

/**
 * As round, with the radius already in px.
 */
fun View.round(radiusPx: Int, solidColor: Int = Color.WHITE, strokeWidth: Float = 0f, strokeColor: Int = 0) {
    // Passing an Int radius selects this overload instead of the dp one.
    background = RoundDrawable(radiusPx.toFloat(), solidColor, strokeWidth, strokeColor).build()
}

/**
 * Each corner its own radius in dp: left-top, right-top, right-bottom, left-bottom.
 */
fun View.roundArray(leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float, solidColor: Int = Color.WHITE) {
    // The radius 0 has no effect once radii are set.
    background = RoundDrawable(0f, solidColor).radii(
        ViewUtils.dip2pxReal(leftTop), ViewUtils.dip2pxReal(rightTop),
        ViewUtils.dip2pxReal(rightBottom), ViewUtils.dip2pxReal(leftBottom)
    ).build()
}

/**
 * radii must hold at least four values, in the order described above.
 */
fun View.roundArray(radii: FloatArray, solidColor: Int = Color.WHITE) = roundArray(radii[0], radii[1], radii[2], radii[3], solidColor)

/**
 * Ends as half circles: the radius is half the laid-out height.
 */
fun View.roundHeight(solidColor: Int = Color.WHITE, strokeWidth: Float = 0f, strokeColor: Int = 0) {
    // Posted so that height is the laid-out one. For example, a height of 48 px gives a radius of
    // 24.
    post { background = RoundDrawable(height / 2f, solidColor, strokeWidth, strokeColor).build() }
}

private fun stateDrawable(state: Int, normal: Drawable, other: Drawable): StateListDrawable = StateListDrawable().apply {
    // The state entry goes first because StateListDrawable uses the first entry that matches, and
    // the empty set matches every state. In the reverse order, normal would always show.
    addState(intArrayOf(state), other)
    addState(intArrayOf(), normal)
}

private fun stateColors(state: Int, normal: Int, other: Int) =
    ColorStateList(arrayOf(intArrayOf(state), intArrayOf()), intArrayOf(other, normal))

/**
 * Throws NullPointerException when getResDrawable returns null.
 */
private fun res(id: Int): Drawable = getResDrawable(id)!!

fun getSelectedDrawable(normal: Drawable, selected: Drawable): Drawable = stateDrawable(android.R.attr.state_selected, normal, selected)

/**
 * Renamed for the JVM because it would otherwise clash with the two-argument getSelectedDrawable
 * above.
 */
@JvmName("getSelectedDrawableExt")
fun Drawable.getSelectedDrawable(selected: Drawable): Drawable = getSelectedDrawable(this, selected)

fun getPressDrawable(normalRes: Int, pressedRes: Int): Drawable = stateDrawable(android.R.attr.state_pressed, res(normalRes), res(pressedRes))

fun getCheckedDrawable(normalRes: Int, checkedRes: Int): Drawable = stateDrawable(android.R.attr.state_checked, res(normalRes), res(checkedRes))

/**
 * Shows normal until the view's isSelected becomes true.
 */
fun ImageView.select(normalRes: Int, selectedRes: Int) {
    setImageDrawable(getSelectedDrawable(res(normalRes), res(selectedRes)))
}

fun ImageView.selected(normal: Drawable, selected: Drawable) {
    setImageDrawable(getSelectedDrawable(normal, selected))
}

fun select(view: ImageView, normal: Drawable, selected: Drawable) = view.selected(normal, selected)

/**
 * A click flips the selected state (and with it the image) before action runs.
 */
fun ImageView.clickSelect(normalRes: Int, selectedRes: Int, action: (View) -> Unit) {
    select(normalRes, selectedRes)
    click {
        // The state flips before action runs, so action sees the new value.
        isSelected = !isSelected
        action(it)
    }
}

fun ImageView.pressSrc(normalRes: Int, pressedRes: Int) {
    setImageDrawable(getPressDrawable(normalRes, pressedRes))
}

fun View.press(normal: Drawable, pressed: Drawable) {
    // Replaces the whole background.
    background = stateDrawable(android.R.attr.state_pressed, normal, pressed)
}

fun View.pressColor(normal: Int, pressed: Int) = press(ColorDrawable(normal), ColorDrawable(pressed))

fun View.selectedColor(normal: Int, selected: Int) {
    background = getSelectedDrawable(ColorDrawable(normal), ColorDrawable(selected))
}

/**
 * The text colour follows the view's isSelected.
 */
fun TextView.selectTextColor(normal: Int, selected: Int) = setTextColor(stateColors(android.R.attr.state_selected, normal, selected))

fun TextView.pressTextColor(normal: Int, pressed: Int) = setTextColor(stateColors(android.R.attr.state_pressed, normal, pressed))

fun CompoundButton.checkedTextColor(normal: Int, checked: Int) = setTextColor(stateColors(android.R.attr.state_checked, normal, checked))

fun CompoundButton.checked(normal: Drawable, checked: Drawable) {
    buttonDrawable = stateDrawable(android.R.attr.state_checked, normal, checked)
}

fun CompoundButton.checked(normalRes: Int, checkedRes: Int) {
    buttonDrawable = getCheckedDrawable(normalRes, checkedRes)
}

/**
 * The compound drawables of a TextView: dt is the one on top.
 */
class TextDrawables(private val view: TextView) {
    /**
     * The getter reads the absolute array and the setter the relative one. Index 1 is the top in
     * both arrays, and the setter keeps the start and end drawables from the relative array.
     */
    var dt: Drawable?
        get() = view.compoundDrawables[1]
        set(value) {
            val d = view.compoundDrawablesRelative
            // The drawables' bounds are set to their intrinsic sizes.
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(d[0], value, d[2], d[3])
        }

    fun drawTop(resId: Int) {
        dt = res(resId)
    }
}

/**
 * The block receives the same object as both receiver and argument, so it can call drawTop
 * directly or through it.
 */
fun TextView.drawable(block: TextDrawables.(TextDrawables) -> Unit) {
    val drawables = TextDrawables(this)
    drawables.block(drawables)
}
