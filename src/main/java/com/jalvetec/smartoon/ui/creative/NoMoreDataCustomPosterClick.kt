/*
 * Moves the activity's selection to this row, but only when the item's data is a non-empty string,
 * and redraws both affected rows.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.laihuabase.common.adapter.ViewHolder

class NoMoreDataCustomPosterClick(private val binder: NoMoreDataBinder, private val holder: ViewHolder<PublishActivity.Item>,
                                  private val item: PublishActivity.Item, private val position: Int) : (PublishActivity.Item) -> Unit {
    override fun invoke(it: PublishActivity.Item) {
        // The cast throws ClassCastException if data is not a String, and an empty string leaves
        // the selection unchanged.
        val data = item.data as String
        if (data.isNotEmpty()) {
            val oldPos = binder.activity.mPosition
            binder.activity.mPosition = position
            // The old and new rows are notified with payload 1 rather than being fully rebound.
            holder.adapter.notifyItemChanged(oldPos, 1)
            holder.adapter.notifyItemChanged(position, 1)
        }
    }
}
