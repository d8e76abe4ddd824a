/*
 * Binds a regular row by attaching a handler to its custom poster image that selects the position
 * the row had at bind time.
 */
package com.jalvetec.smartoon.ui.creative

import android.widget.ImageView
import com.jalvetec.laihuabase.common.adapter.ViewHolder
import com.jalvetec.laihuabase.common.adapter.onClick
import com.jalvetec.smartoon.R

class NormalItemBinder(val activity: PublishActivity) : (ViewHolder<PublishActivity.Item>, PublishActivity.Item, Int) -> Unit {
    override fun invoke(holder: ViewHolder<PublishActivity.Item>, data: PublishActivity.Item, pos: Int) {
        holder.onClick(holder.itemView.findViewById<ImageView>(R.id.iv_custom_poster), NormalItemClick(this, holder, pos))
    }
}
