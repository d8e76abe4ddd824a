/*
 * Shows a SearchMusicView in a wrap-content popup. The empty BitmapDrawable background, together
 * with outside-touchable and focusable, lets a tap outside the popup dismiss it.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.app.ActionBar
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.PopupWindow

class SearchMusicPopupWindow(context: Context) : PopupWindow(context) {
    init {
        width = ActionBar.LayoutParams.WRAP_CONTENT
        height = ActionBar.LayoutParams.WRAP_CONTENT
        contentView = SearchMusicView(context)
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isFocusable = true
    }
}
