/*
 * Renders one offline college item into an existing item view: it loads the cover image, sets the
 * title, and sets an "address | start time" line. It then picks the price area state. An ended
 * item shows only the end label. Otherwise the original price is shown or hidden, and the current
 * price is shown as free or as a formatted amount. Every visibility is set explicitly on each
 * branch, so the same view can be rendered again with different data.
 */
package com.jalvetec.smartoon.ui.college

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.time.getTimeFromUTC
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * item UI渲染
 */
internal fun showItemOffline(context: Context?, d: CollegeItemData, view: View) {
    loadImage(context, d.coverPicture, view.findViewById<ImageView>(R.id.iv_college_item_offline_img))
    view.findViewById<TextView>(R.id.tv_college_item_offline_title).text = d.name.getReal()
    // For example, an address "Hall A" and a start time that converts to "10:00" give "Hall A |
    // 10:00". The time text comes from getTimeFromUTC applied to startTime.
    view.findViewById<TextView>(R.id.tv_college_item_offline_time).text = d.address + " | " + getTimeFromUTC(d.startTime)

    // The ended check comes before the free and price checks, so an ended item never shows a price
    // or the free label.
    if (d.isEnd) {//结束
        //不显示价格
        view.findViewById<ImageView>(R.id.iv_college_item_offline_price_icon).setVisible(false)
        view.findViewById<ImageView>(R.id.iv_college_item_offline_origin_price_icon).setVisible(false)
        view.findViewById<TextView>(R.id.tv_college_item_offline_origin_price).setVisible(false)
        // The price text view is reused to show the end label instead of an amount, and its colour
        // is changed to match.
        view.findViewById<TextView>(R.id.tv_college_item_offline_price).text = getS(R.string.offline_end)
        view.findViewById<TextView>(R.id.tv_college_item_offline_price).setTextColor(Color.parseColor("#a8a8a8"))
    } else {
        // The original price is hidden when it equals the current price or when it parses to zero.
        // For example, price "99" with originalPrice "99" hides it, and originalPrice "0" hides
        // it. Both fields being null also count as equal.
        if (d.price == d.originalPrice || (d.originalPrice != null && d.originalPrice!!.toFloat() == 0f)) {
            //不显示原价
            view.findViewById<ImageView>(R.id.iv_college_item_offline_origin_price_icon).setVisible(false)
            view.findViewById<TextView>(R.id.tv_college_item_offline_origin_price).setVisible(false)
        } else {
            // Visibility is set back to true here because other paths of this function hide these
            // views, and a view rendered before may still be hidden.
            view.findViewById<TextView>(R.id.tv_college_item_offline_origin_price).setVisible(true)
            view.findViewById<ImageView>(R.id.iv_college_item_offline_origin_price_icon).setVisible(true)
            view.findViewById<TextView>(R.id.tv_college_item_offline_origin_price).text = LhStringUtils.getDisplayPrice(d.originalPrice).toString()
        }

        //显示价格
        if (d.isFree) {
            // A free item shows the free label with no price icon.
            view.findViewById<ImageView>(R.id.iv_college_item_offline_price_icon).setVisible(false)
            view.findViewById<TextView>(R.id.tv_college_item_offline_price).text = getS(R.string.free)
        } else {
            view.findViewById<ImageView>(R.id.iv_college_item_offline_price_icon).setVisible(true)
            view.findViewById<TextView>(R.id.tv_college_item_offline_price).text = LhStringUtils.getDisplayPrice(d.price).toString()
        }
        // This colour is set again on every non-ended render because the ended branch replaces it
        // with its own colour.
        view.findViewById<TextView>(R.id.tv_college_item_offline_price).setTextColor(Color.parseColor("#d20000"))
    }
}
