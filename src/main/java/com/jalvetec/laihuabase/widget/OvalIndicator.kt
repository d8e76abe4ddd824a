/*
 * Shows one small dot per ViewPager page in a horizontal row and marks the dot of the current page
 * as selected. bindRecyclerView rebuilds the dots from the adapter's count, selects the first, and
 * registers a listener that calls setSelectPoint on each page selection. Each dot's look follows
 * its selected state through the background drawable.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ViewUtils

class OvalIndicator : LinearLayout {

    private lateinit var mContext: Context
    private var mPos = 0

    /**
     * Kept in a field so bindRecyclerView can remove this same instance before adding it, which
     * keeps a second bind from registering it twice.
     */
    private val mOnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            setSelectPoint(position)
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        orientation = HORIZONTAL//水平
    }

    fun bindRecyclerView(viewPager: ViewPager?) {

        /**清空数据  */
        removeAllViews()

        if (null == viewPager) {
            return
        }

        val adapter = viewPager.adapter ?: return

        val size = adapter.count

        // The earlier removeAllViews means zero or one page leaves the row empty, and no listener
        // is added.
        if (0 == size || 1 == size) {
            return
        }

        for (i in 0 until size) {
            generateView(i)
        }

        setStartPos(0)

        /**添加监听  */
        viewPager.removeOnPageChangeListener(mOnPageChangeListener)
        viewPager.addOnPageChangeListener(mOnPageChangeListener)
    }

    private fun generateView(i: Int) {

        val view: View = View(mContext)
        view.setBackgroundResource(R.drawable.oval_indicator_selector)

        val params = LinearLayout.LayoutParams(
                ViewUtils.dip2px(Companion.DEFAULT_R),
                ViewUtils.dip2px(Companion.DEFAULT_R))
        // The first dot has no left margin, so spacing only falls between dots: three pages give
        // two gaps of DEFAULT_MAR.
        params.setMargins(if (0 == i) 0 else ViewUtils.dip2px(Companion.DEFAULT_MAR), 0, 0, 0)
        addView(view, params)
    }

    internal fun setSelectPoint(pos: Int) {

        val count: Int = childCount

        // A position past the last dot is ignored; a negative one matches no index and clears
        // every dot.
        if (pos >= count) {
            return
        }

        for (i in 0 until count) {
            getChildAt(i).isSelected = (i == pos)
        }
    }

    fun setStartPos(pos: Int) {
        mPos = pos
        setSelectPoint(mPos)
    }

    companion object {
        val TAG = "OvalIndicator"

        /**
         * DEFAULT_R sets both the width and height of each dot, and DEFAULT_MAR sets the gap
         * before every dot except the first; both go through ViewUtils.dip2px before use.
         */
        val DEFAULT_R = 6f
        val DEFAULT_MAR = 20f
    }
}
