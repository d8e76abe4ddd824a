package com.jalvetec.laihuabase.widget.banner

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * 由当前页和其余页两种图形组成的指示
 */
abstract class ShapeHintView(context: Context) : LinearLayout(context), HintView {
    private var dots = arrayOf<ImageView>()
    private var current = -1
    private val focusDrawable by lazy { makeFocusDrawable() }
    private val normalDrawable by lazy { makeNormalDrawable() }

    abstract fun makeFocusDrawable(): Drawable

    abstract fun makeNormalDrawable(): Drawable

    override fun initView(length: Int) {
        removeAllViews()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val margin = (resources.displayMetrics.density * 4).toInt()
        dots = Array(length) {
            ImageView(context).apply {
                setImageDrawable(normalDrawable)
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    setMargins(margin, 0, margin, 0)
                })
            }
        }
        current = -1
        setCurrent(0)
    }

    override fun setCurrent(current: Int) {
        if (current !in dots.indices) return
        if (this.current in dots.indices) dots[this.current].setImageDrawable(normalDrawable)
        dots[current].setImageDrawable(focusDrawable)
        this.current = current
    }
}
