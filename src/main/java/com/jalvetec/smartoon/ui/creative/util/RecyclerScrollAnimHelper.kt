/*
 * Shows a view in the RecyclerView's parent only while the list is scrolled past its first item.
 * The view is either one passed in by the caller or a lazily built image. init picks which view to
 * use, wires the click callback, and registers the scroll listener; each scroll event then
 * attaches that view if needed and toggles it. handleAnimView and setAnimViewVisible always act on
 * the built-in image, whichever view was chosen. The RecyclerView's parent must be a ViewGroup, or
 * the casts throw.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.selectedColor
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

class RecyclerScrollAnimHelper(
    private val recyclerView: RecyclerView,
    private var view: View? = null,
    viewClick: () -> Unit
) {
    /**
     * Public and lazy, so reading it from outside creates the image even when a custom view is
     * used.
     */
    val animView by lazy {
        ImageView(recyclerView.context).apply {
            selectedColor(getResColor(R.color.colorAccent), parseColor("#909090"))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.icon_store_hl)
            layoutParams = ViewGroup.LayoutParams(ViewUtils.dip2px(30f), ViewGroup.LayoutParams.MATCH_PARENT)
            setOnClickListener {
                viewClick()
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
                        // An empty list gives NO_POSITION (-1), which takes the else branch and
                        // shows the view.
                        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                        if (firstVisiblePosition == 0){
                            view?.setVisible(false)
                        }else{
                            //设置显示
                            if(indexOfChild(view!!) == -1){
                                // init always assigns view before any scroll event can run, so the
                                // !! here never sees null; the indexOfChild check stops a second
                                // addView, which would throw.
                                addView(view!!)
                            }
                            view?.setVisible(true)
                        }
                    }
                }
            }
        }
    }

    fun addMoreView():RecyclerScrollAnimHelper{
        (recyclerView.parent as ViewGroup).apply {
            // Uses the same duplicate-add guard as the listener, so calling this before or after
            // scrolling adds the view at most once.
            if (indexOfChild(view!!) == -1) {
                addView(view!!)
            }
        }
        return this
    }

    /**
     * Passes the built-in image to the caller for styling and creates it if it does not exist yet.
     */
    fun handleAnimView(handleView:(ImageView)->Unit){
        handleView(animView)
    }

    fun setAnimViewVisible(visible:Boolean){
        animView.setVisible(visible)
    }

    init {
        // Without a supplied view the built-in image view is used; it already handles clicks itself
        if (view == null) {
            view = animView
        } else {
            // A supplied view does not get the built-in click handler, so viewClick is attached to
            // it here.
            view?.click {
                viewClick()
            }
        }
        // Removing first keeps the listener from being registered twice; on a new instance it has
        // not been added yet, so the remove does nothing.
        recyclerView.removeOnScrollListener(moreAnimScrollListener)
        recyclerView.addOnScrollListener(moreAnimScrollListener)
    }
}
