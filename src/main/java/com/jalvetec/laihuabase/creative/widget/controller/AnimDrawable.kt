package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import com.android.laihuabase.R

/**
 *
 * @Description 添加动画
 */

class AnimDrawable(context: Context) : HandlerDrawable(
    context,
    R.drawable.icon_enter_scene_anim,
    R.drawable.icon_enter_scene_anim_pressed,
    IconType.ANIM.value
)
