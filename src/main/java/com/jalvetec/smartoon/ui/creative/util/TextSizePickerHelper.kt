/*
 * Shows even text sizes 12 to 98 in a horizontal RecyclerView and keeps the chosen index in
 * curPos. Taps and setCurSize both change curPos and redraw every row so the padding highlight
 * follows, and getCurSize reads the chosen size back.
 */
package com.jalvetec.smartoon.ui.creative.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.framework.utils.linearHor
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.item_text_size.view.*

class TextSizePickerHelper(
    private val recyclerView: RecyclerView,
    click: (Int) -> Unit = {}
) {
    // Holds 44 values, and index i holds size 12 + 2i.
    private val data by lazy {
        (12..98 step 2).run {
            val list = arrayListOf<Int>()
            forEach {
                list.add(it)
            }
            list
        }
    }
    // The default of 48 gives index (48 - 12) / 2 = 18.
    private var curPos = data.indexOf(DEF_SIZE)

    companion object {
        val DEF_SIZE = 48
    }

    init {
        recyclerView.linearHor()
        recyclerView.adapter = AcrobatAdapter<Int> {
            itemDSL {
                resId(R.layout.item_text_size)
                showItem { data, position, itemView ->
                    val pddding = if (position == curPos) {
                        ViewUtils.dip2px(3f)
                    } else {
                        0
                    }
                    itemView.setPadding(pddding, pddding, pddding, pddding)
                    itemView.item_text_size_tv.text = "$data"
                }
                // The lambda's data parameter shadows the field, which is why the size is read
                // through the outer-class reference. The full redraw clears the highlight from the
                // previously selected row.
                onClick { data, position ->
                    if (position >= 0) {
                        curPos = position
                        click(this@TextSizePickerHelper.data.getSafe(position))
                        this@TextSizePickerHelper.recyclerView.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }.setData(this.data)
    }

    fun setCurSize(size: Int) {
        var curSize = size
        // Odd sizes round up and sizes above 98 are clamped, so 13 becomes 14, and 99 becomes 100
        // and then 98.
        if (curSize % 2 != 0) {
            curSize += 1
        }
        if (curSize > data.last()) {
            curSize = data.last()
        }
        curPos = data.indexOfSafe(curSize)
        recyclerView.scrollToPosition(curPos)
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun getCurSize(): Int {
        return data.getSafe(curPos)
    }

    fun setVisible(visible: Boolean) {
        // Scrolls only when the selection lies outside the visible range. The cast throws if the
        // layout manager isn't a LinearLayoutManager.
        if (visible) {
            val manager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = manager.findLastVisibleItemPosition()
            if (curPos !in firstVisibleItemPosition..lastVisibleItemPosition) {
                recyclerView.scrollToPosition(curPos)
            }
        }
        recyclerView.setVisible(visible)
    }
}
