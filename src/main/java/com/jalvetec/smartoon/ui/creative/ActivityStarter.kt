package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf

/**
 * Starts the activity of the given class with the pairs as its extras.
 */
fun Activity.startActivity(clazz: Class<out Activity>, vararg extras: Pair<String, Any?>) {
    startActivity(Intent(this, clazz).putExtras(bundleOf(*extras)))
}

fun Activity.startActivityForResult(clazz: Class<out Activity>, requestCode: Int, vararg extras: Pair<String, Any?>) {
    startActivityForResult(Intent(this, clazz).putExtras(bundleOf(*extras)), requestCode)
}
