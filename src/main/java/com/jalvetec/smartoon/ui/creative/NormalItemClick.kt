/*
 * On each tap, moves the activity's selection to the row's position with no checks and redraws the
 * old and new rows with payload 1.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.laihuabase.common.adapter.ViewHolder

class NormalItemClick(private val binder: NormalItemBinder, private val holder: ViewHolder<PublishActivity.Item>,
                      private val position: Int) : (PublishActivity.Item) -> Unit {
    override fun invoke(it: PublishActivity.Item) {
        val oldPos = binder.activity.mPosition
        binder.activity.mPosition = position
        // oldPos must be read before mPosition changes, or the previously selected row would never
        // be redrawn.
        holder.adapter.notifyItemChanged(oldPos, 1)
        holder.adapter.notifyItemChanged(position, 1)
    }
}
