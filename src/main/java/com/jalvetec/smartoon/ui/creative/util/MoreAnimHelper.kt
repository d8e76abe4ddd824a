/*
 * Puts a clickable image button into the RecyclerView's parent and shows it only while the list is
 * scrolled past its first item. The button is built lazily, and its click runs gotoMorePage. The
 * scroll listener registered in init adds the button to the parent if it is missing, then toggles
 * it on every scroll event. addMoreView attaches it early, and setMoreViewVisible sets visibility
 * only until the next scroll event recomputes it. The RecyclerView's parent must be a ViewGroup,
 * or the casts throw ClassCastException.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

class MoreAnimHelper(
    private val recyclerView: RecyclerView,
    gotoMorePage: () -> Unit
) {

    /**
     * Built on first access, either by the first scroll event or by addMoreView; it is 30 wide
     * after dip2px and fills the parent's height.
     */
    private val moreView by lazy {
        ImageView(recyclerView.context).apply {
            setBackgroundColor(ViewUtils.getColor(R.color.colorAccent))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.icon_store_hl)
            layoutParams = ViewGroup.LayoutParams(ViewUtils.dip2px(30f), ViewGroup.LayoutParams.MATCH_PARENT)
            setOnClickListener {
                gotoMorePage()
            }
        }
    }

    private val moreAnimScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    (recyclerView.parent as ViewGroup).apply {
                        // An empty list returns NO_POSITION (-1), so it falls into the else branch
                        // and the button is shown.
                        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                        if (firstVisiblePosition == 0){
                            moreView.setVisible(false)
                        }else{
                            //设置显示
                            if(indexOfChild(moreView) == -1){
                                // A view can have only one parent, so adding it a second time
                                // would throw IllegalStateException; the indexOfChild check
                                // prevents that.
                                addView(moreView)
                            }
                            moreView.setVisible(true)
                        }
                    }
                }
            }
        }
    }

    fun addMoreView():MoreAnimHelper{
        val parent = (recyclerView.parent as ViewGroup)
        if (parent.indexOfChild(moreView) == -1) {
            parent.addView(moreView)
        }
        // Returns the helper so calls can be chained.
        return this
    }

    fun setMoreViewVisible(visible:Boolean){
        moreView.setVisible(visible)
    }

    init {
        recyclerView.addOnScrollListener(moreAnimScrollListener)
    }
}
