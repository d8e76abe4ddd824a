/*
 * Binds a row by attaching two click handlers: the choose image opens the gallery picker, and the
 * custom poster image moves the activity's selection to this row.
 */
package com.jalvetec.smartoon.ui.creative

import android.widget.ImageView
import com.jalvetec.laihuabase.common.adapter.ViewHolder
import com.jalvetec.laihuabase.common.adapter.onClick
import com.jalvetec.smartoon.R

class NoMoreDataBinder(val activity: PublishActivity) : (ViewHolder<PublishActivity.Item>, PublishActivity.Item, Int) -> Unit {
    override fun invoke(holder: ViewHolder<PublishActivity.Item>, data: PublishActivity.Item, pos: Int) {
        holder.onClick(holder.itemView.findViewById<ImageView>(R.id.iv_choose), NoMoreDataChooseClick(this))
        // The poster handler keeps the holder, item and position from bind time so it can later
        // redraw rows.
        holder.onClick(holder.itemView.findViewById<ImageView>(R.id.iv_custom_poster), NoMoreDataCustomPosterClick(this, holder, data, pos))
    }
}
