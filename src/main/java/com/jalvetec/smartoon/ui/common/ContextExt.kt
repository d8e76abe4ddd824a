/*
 * Context and View extensions that convert dp to pixels, change view visibility and read colours
 * from theme attributes. The boolean visibility setters write only when the value would change.
 * They map false to GONE, except setVisibleOrInvisible, which maps it to INVISIBLE.
 */
package com.jalvetec.smartoon.ui.common

import android.content.Context
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

/**
 * Rounds half up. For example, at density 2.75, 10dp gives 27.5 + 0.5 = 28.0, which becomes 28 px.
 */
fun Context.dp2px(dp:Float):Int{
    val scale = resources.displayMetrics.density
    return (dp*scale +0.5F).toInt()
}

fun setVisible(visible: Boolean,vararg views: View){
    views.forEach {
        it.setVisible(visible)
    }
}

fun setVisible(visible: Int,vararg views: View){
    views.forEach {
        it.visibility = visible
    }
}

/**
 * A null receiver is a no-op: the comparison sees a null visibility and the safe-call assignment
 * does nothing.
 */
fun View?.setVisible(visible: Boolean){
    kotlin.run {
        val finalVisible = if(visible) View.VISIBLE else View.GONE
        if (finalVisible == this@setVisible?.visibility)return
        this?.visibility = finalVisible
    }
}

/**
 * The getter is true only for VISIBLE, so INVISIBLE reads as false. The JvmName keeps the setter
 * from clashing on the JVM with the setVisible(Boolean) extension above.
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("visibleSet") set(value) = setVisible(value)

/**
 * Both INVISIBLE and GONE become VISIBLE; only VISIBLE becomes GONE.
 */
fun View?.toggleVisible(){
    this?.visibility = if(View.VISIBLE == this?.visibility) View.GONE else View.VISIBLE
}

fun View.setVisibleOrInvisible(visible: Boolean) {
    val finalVisible = if (visible) View.VISIBLE else View.INVISIBLE
    if (finalVisible == this.visibility) return
    this.visibility = finalVisible
}

/**
 * Resolves the attribute through the current theme, following references, and looks up the colour
 * for the resulting resource id. If the attribute does not resolve to a resource, the id is 0 and
 * the colour lookup fails.
 */
fun Context.getAttrColor(attr: Int): Int {
    val colorId = getAttrResourceId(attr)
    return ContextCompat.getColor(this, colorId)
}

private fun Context.getAttrResourceId(attr: Int): Int {
    val outValue = TypedValue()
    theme.resolveAttribute(attr, outValue, true)
    return outValue.resourceId
}
