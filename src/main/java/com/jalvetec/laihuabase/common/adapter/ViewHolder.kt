/*
 * Holds a RecyclerView row view with the SimpleAdapter and ItemHolder it belongs to, so extension
 * helpers can reach the adapter's data and the row's layout.
 */
package com.jalvetec.laihuabase.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ViewHolder<T>(itemView: View, val adapter: SimpleAdapter<T>, val itemHolder: ItemHolder<T>) :
    RecyclerView.ViewHolder(itemView) {
    companion object {
        fun <T> getViewHolder(
            context: Context,
            adapter: SimpleAdapter<T>,
            parent: ViewGroup,
            itemHolder: ItemHolder<T>
        ): ViewHolder<T> {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            val view = LayoutInflater.from(context)
                .inflate(itemHolder.resLayoutId, parent, false)
            return ViewHolder(view, adapter, itemHolder)
        }
    }
}
