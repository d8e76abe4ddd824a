/*
 * Handle icon that pairs the set-top image with its pressed image under the SET_TOP icon type.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import com.android.laihuabase.R

class SetTopDrawable(context: Context) : HandlerDrawable(
    context,
    R.drawable.icon_set_top,
    R.drawable.icon_set_top_pressed,
    IconType.SET_TOP.value
)
