package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import com.android.laihuabase.R

/**
 *
 * @Description 删除图
 */

class DeleteDrawable(context: Context) :
    HandlerDrawable(
        context,
        R.drawable.icon_delete_element,
        R.drawable.icon_delete_element,
        IconType.DELETE.value
    )
