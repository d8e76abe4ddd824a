/*
 * Popup window built on BasePopupWindows that adds only a public reference to its Context.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.content.Context
import com.jalvetec.smartoon.ui.creative.popupWindows.BasePopupWindows

class GuidePopupWindows : BasePopupWindows{
    val context: Context
    constructor(context: Context) : super(context){
        this.context = context
    }
}
