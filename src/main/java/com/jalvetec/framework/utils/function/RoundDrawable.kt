/*
 * Builds rounded-rectangle GradientDrawables, with one radius for all corners or four separate
 * radii set by chaining radii before build.
 */
package com.jalvetec.framework.utils.function

import android.graphics.drawable.GradientDrawable

/**
 * A rectangle with round corners (radius in px), filled with solidColor and, when strokeWidth
 * is above 0, outlined with strokeColor.
 */
class RoundDrawable(
    private val radius: Float,
    private val solidColor: Int,
    private val strokeWidth: Float = 0f,
    private val strokeColor: Int = 0
) {
    constructor(radius: Int, solidColor: Int) : this(radius.toFloat(), solidColor)

    /**
     * When set, these radii take the place of radius in build.
     */
    private var radii: FloatArray? = null

    /**
     * Corner radii in px: left-top, right-top, right-bottom, left-bottom.
     */
    fun radii(leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float) = apply {
        // GradientDrawable takes an x and a y radius for each corner, so each value is written
        // twice.
        radii = floatArrayOf(leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom)
    }

    /**
     * Each call makes a new drawable.
     */
    fun build(): GradientDrawable = GradientDrawable().apply {
        setColor(solidColor)
        val r = radii
        if (r != null) cornerRadii = r else cornerRadius = radius
        // The width is truncated to whole pixels with a minimum of 1, so 0.5 gives 1 and 2.7 gives
        // 2.
        if (strokeWidth > 0f) setStroke(strokeWidth.toInt().coerceAtLeast(1), strokeColor)
    }
}
