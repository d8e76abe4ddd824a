/*
 * Replace button, placed in the handler row at slot IconType.REPLACE.value.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import com.android.laihuabase.R

/**
 *
 * @Description 替换图
 */

class RelpaceDrawable(context: Context) :
    HandlerDrawable(
        context,
        R.drawable.icon_replace,
        R.drawable.icon_replace_pressed,
        IconType.REPLACE.value
    ) {
    /**
     * While hidden it never registers a hit. isTouchIn keeps its previous value because the base
     * test is skipped.
     */
    override fun isTouchIn(x: Float, y: Float, info: ControllerInfo): Boolean {
        if (!info.showReplaceBtn) return false
        return super.isTouchIn(x, y, info)
    }
}
