/*
 * Handle icon that pairs the time image with its pressed image under the TIME icon type.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import com.android.laihuabase.R

class TimeDrawable(context: Context) : HandlerDrawable(
    context,
    R.drawable.icon_time,
    R.drawable.icon_time_pressed,
    IconType.TIME.value
)
