/*
 * Extension helpers bind text and click handlers on a ViewHolder, resolving the row's item from
 * adapter.data at its current adapterPosition.
 */
package com.jalvetec.laihuabase.common.adapter

import android.view.View
import android.widget.TextView

inline fun <T> ViewHolder<T>.setText(view: View, text: String?) {
    (view as? TextView)?.apply {
        // Null or empty text leaves the view's current text unchanged.
        if (!text.isNullOrEmpty()) setText(text)
    }
}

fun <T> ViewHolder<T>.getItem(action: (T) -> Unit) {
    val index = adapterPosition
    // adapterPosition is negative when the holder is not bound, and the action is then skipped.
    if (index >= 0) {
        action(adapter.data[index])
    }
}

private fun <T> ViewHolder<T>.getItemB(action: (T) -> Boolean): Boolean {
    val index = adapterPosition
    if (index >= 0) {
        return action(adapter.data[index])
    }
    // An unbound row reports the long click as not consumed.
    return false
}

fun <T> ViewHolder<T>.onClick(view: View, action: (T) -> Unit) {
    view.setOnClickListener { getItem(action) }
}

fun <T> ViewHolder<T>.onLongClick(view: View, action: (T) -> Boolean) {
    view.setOnLongClickListener { getItemB(action) }
}
