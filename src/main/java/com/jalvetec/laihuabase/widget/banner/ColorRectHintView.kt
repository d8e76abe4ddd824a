package com.jalvetec.laihuabase.widget.banner

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.jalvetec.framework.utils.ViewUtils

/**
 * 矩形的页码指示：当前页较宽，两者只是颜色不同
 */
class ColorRectHintView(context: Context, private val focusColor: Int, private val normalColor: Int) : ShapeHintView(context) {

    override fun makeFocusDrawable(): Drawable = rect(focusColor, 16f)

    override fun makeNormalDrawable(): Drawable = rect(normalColor, 8f).apply { alpha = 128 }

    private fun rect(color: Int, width: Float) = GradientDrawable().apply {
        setColor(color)
        setSize(ViewUtils.dip2px(width), ViewUtils.dip2px(2f))
    }
}
