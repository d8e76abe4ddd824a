/*
 * A row holder that keeps its adapter, plus click helpers that look the item up at click time.
 */
package com.belrelia.simpleadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

class ViewHolder<T>(override val containerView: View, val adapter: SimpleAdapter<T>) :
    RecyclerView.ViewHolder(containerView), LayoutContainer

/**
 * Clicks on [view] hand [block] the item of the row at the time of the click.
 */
fun <T> ViewHolder<T>.onClick(view: View, block: (T) -> Unit) {
    view.setOnClickListener {
        // Read at click time, so a row moved since binding still gives its current item;
        // NO_POSITION drops the click.
        val position = adapterPosition
        if (position != RecyclerView.NO_POSITION) block(adapter.data[position])
    }
}

/**
 * Long clicks on [view] hand [block] the row's item; its answer says whether the press was used.
 */
fun <T> ViewHolder<T>.onLongClick(view: View, block: (T) -> Boolean) {
    view.setOnLongClickListener {
        val position = adapterPosition
        // False when the row has no position, which leaves the press unconsumed.
        position != RecyclerView.NO_POSITION && block(adapter.data[position])
    }
}
