/*
 * Turns a RecyclerView into a one-row or one-column palette of fixed ARGB colors, one of which is
 * selected. A companion factory picks the orientation. The init block installs a linear layout and
 * an AcrobatAdapter bound to the color list. The selection index curPos is the shared state:
 * clicks and the curColor setter change it, then a full adapter refresh redraws the padding that
 * marks the selected swatch. setVisible scrolls the selection into view before showing the list.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * The constructor is private, so instances come only from buildVertical or buildHorizontal.
 * colorPick receives the picked color and its index, and by default does nothing.
 */
class ColorPickerHelper private constructor(private val recyclerView: RecyclerView, orientation: Int, colorPick: (Int, Int) -> Unit = { _, _ -> }) {


    private var curPos = 0
    // The getter reads the palette at curPos through getSafe. The setter maps a color back to its
    // index with indexOfSafe, scrolls there and rebinds every item so the highlight moves.
    var curColor: Int
        get() = data.getSafe(curPos)
        set(value) {
            curPos = data.indexOfSafe(value)
            recyclerView.scrollToPosition(curPos)
            recyclerView.adapter?.notifyDataSetChanged()
        }


    companion object {
        fun buildVertical(recyclerView: RecyclerView, colorPick: (Int, Int) -> Unit = { _, _ -> }): ColorPickerHelper {
            return ColorPickerHelper(recyclerView, RecyclerView.VERTICAL, colorPick)
        }

        fun buildHorizontal(recyclerView: RecyclerView, colorPick: (Int, Int) -> Unit = { _, _ -> }): ColorPickerHelper {
            return ColorPickerHelper(recyclerView, RecyclerView.HORIZONTAL, colorPick)
        }
    }

    // List order is the on-screen order and defines the index handed to colorPick.
    internal val data = arrayListOf(
        Color.BLACK, 0xFF808080.toInt(), 0xFFC0C0C0.toInt(), 0xFFF2EEE7.toInt(), Color.WHITE,
        0xFFFFC5D1.toInt(), 0xFFEB7E9B.toInt(), 0xFFE05E85.toInt(), 0xFFB14297.toInt(), 0xFFC16AE7.toInt(), 0xFFA848EB.toInt(),
        0xFF6417BA.toInt(), 0xFF0F3290.toInt(), 0xFF2E5CBF.toInt(), 0xFF3B8CCF.toInt(), 0xFF78B2D9.toInt(),
        0xFF97CACA.toInt(), 0xFF09620D.toInt(), 0xFF509B34.toInt(), 0xFFAFD245.toInt(), 0xFFCFDC17.toInt(),
        0xFFF2E751.toInt(), 0xFFF7C217.toInt(), 0xFFF19B1A.toInt(), 0xFFEE5509.toInt(), 0xFFD81608.toInt(), 0xFFA40800.toInt()
    )

    init {
        recyclerView.apply {
            // Not reversed, so index 0 (black) sits at the start of the row or column.
            layoutManager = LinearLayoutManager(context, orientation, false)
            setHasFixedSize(true)
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            clipChildren = false
            adapter = AcrobatAdapter<Int> {
                /** 注册一个[ItemDSL]对象到AcrobatAdapter实例 */
                itemDSL {
                    /**
                     * 注册item布局
                     */
                    resId(R.layout.item_color_pick)

                    /**
                     * 用于绑定数据
                     * 第一个参数为model
                     * 第二个参数为当前adapter的下标
                     * 第三个参数为ViewHolder的View
                     */
                    showItem { item, position, itemView ->
                        val padding = if (position == curPos) ViewUtils.dip2px(3f) else 0//选中项加内边距
                        // Setting 0 on the other items also clears padding left on recycled views
                        // that were once selected.
                        itemView.setPadding(padding, padding, padding, padding)
                        itemView.findViewById<ImageView>(R.id.img_item_color_pick).setImageDrawable(ColorDrawable(item))
                    }

                    /**
                     * item的某个view的点击事件，类似于showItem
                     */
                    onClick { view, position ->
                        if (position >= 0) {
                            // Negative positions are skipped. curPos is updated before the
                            // callback, so reading curColor inside colorPick already gives the new
                            // color.
                            curPos = position
                            colorPick(data.getSafe(position), position)
                            // A full refresh is needed because both the old and the new selected
                            // items change padding.
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }.setData(data)
        }
    }

    fun setVisible(visible: Boolean) {
        if (visible) {
            //展示时，不管当前选中的点在什么位置，要先滑动到可视区
            with(recyclerView.layoutManager as LinearLayoutManager) {
                val firstVisibleItemPosition = findFirstVisibleItemPosition()
                val lastVisibleItemPosition = findLastVisibleItemPosition()
                // For example, if curPos is 20 and items 0..8 are visible, the list scrolls to 20.
                // Before layout both finders return -1, so any valid curPos is outside the range
                // and is scrolled to.
                if (curPos !in firstVisibleItemPosition..lastVisibleItemPosition) {
                    recyclerView.scrollToPosition(curPos)
                }
            }
        }
        // The visibility change comes after the scroll request, and it runs both when showing and
        // when hiding.
        recyclerView.setVisible(visible)
    }

}
