package com.jalvetec.laihuabase.widget.banner

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * 循环轮播的 Adapter：多于一页时页数放大，位置对 getRealCount() 取模；移出的 View 留作复用
 */
abstract class LoopPagerAdapter(private val rollPagerView: RollPagerView) : PagerAdapter() {
    private val recycled = ArrayList<View>()

    abstract fun getRealCount(): Int

    abstract fun getView(view: View?, container: ViewGroup, position: Int): View

    override fun getCount(): Int = if (getRealCount() <= 1) getRealCount() else getRealCount() * LOOP_TIMES

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(if (recycled.isEmpty()) null else recycled.removeAt(recycled.size - 1), container, position % getRealCount())
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        recycled.add(obj)
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        rollPagerView.onDataSetChanged()
    }

    companion object {
        const val LOOP_TIMES = 300
    }
}
