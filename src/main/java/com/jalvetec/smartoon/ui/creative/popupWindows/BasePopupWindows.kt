/*
 * Transparent, clipped, outside-touchable popup base whose show and dismiss callbacks, set through
 * setListener, run right after the platform call.
 */
package com.jalvetec.smartoon.ui.creative.popupWindows

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow

import com.jalvetec.framework.utils.ViewUtils

abstract class BasePopupWindows(context: Context) : PopupWindow(context) {
    private var show: () -> Unit
    private var miss: () -> Unit

    init {
        setBackgroundDrawable(ColorDrawable(0))
        isClippingEnabled = true
        // A negative navigation bar height leaves the popup unfocusable; zero or more makes it
        // focusable.
        isFocusable = ViewUtils.navigationBarHeight >= 0
        isOutsideTouchable = true
        // No-op defaults let showing and dismissing work before setListener is called.
        show = {}
        miss = {}
    }

    fun setListener(show: () -> Unit, dismiss: () -> Unit) {
        this.show = show
        this.miss = dismiss
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        show()
    }

    override fun dismiss() {
        super.dismiss()
        miss()
    }

}
