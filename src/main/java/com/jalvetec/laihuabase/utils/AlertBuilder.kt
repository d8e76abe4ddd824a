package com.jalvetec.laihuabase.utils

import android.app.AlertDialog
import android.content.Context

/**
 * askDialog 的构建器：带标题的 AlertDialog.Builder
 */
class AlertBuilder(ctx: Context, title: String) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx).setTitle(title)
}
