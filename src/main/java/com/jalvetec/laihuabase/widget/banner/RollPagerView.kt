package com.jalvetec.laihuabase.widget.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * 自动轮播的 ViewPager，底部显示 HintView
 */
class RollPagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val viewPager = ViewPager(context)
    private var hintView: HintView? = null
    private var playDelay = 0
    private val playRunnable = Runnable { playNext() }

    var adapter: PagerAdapter?
        get() = viewPager.adapter
        set(value) {
            viewPager.adapter = value
            onDataSetChanged()
        }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                hintView?.setCurrent(realPosition(position))
                restartPlay()
            }
        })
    }

    fun setHintView(hintView: HintView) {
        (this.hintView as? android.view.View)?.let { removeView(it) }
        this.hintView = hintView
        if (hintView is android.view.View) {
            val margin = (resources.displayMetrics.density * 8).toInt()
            addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = margin })
        }
        onDataSetChanged()
    }

    /**
     * 自动翻页的间隔（毫秒），0 为不自动翻页
     */
    fun setPlayDelay(delay: Int) {
        playDelay = delay
        restartPlay()
    }

    /**
     * 翻页动画时长（毫秒）
     */
    fun setAnimationDurtion(duration: Int) {
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(viewPager, object : Scroller(context, Interpolator { t -> t }) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, d: Int) =
                    super.startScroll(startX, startY, dx, dy, duration)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun onDataSetChanged() {
        val realCount = realCount()
        hintView?.initView(realCount)
        if (realCount > 1 && viewPager.currentItem < realCount) {
            viewPager.setCurrentItem(realCount * (LoopPagerAdapter.LOOP_TIMES / 2), false)
        }
        hintView?.setCurrent(realPosition(viewPager.currentItem))
        restartPlay()
    }

    private fun realCount() = (adapter as? LoopPagerAdapter)?.getRealCount() ?: adapter?.count ?: 0

    private fun realPosition(position: Int) = if (realCount() > 0) position % realCount() else 0

    private fun restartPlay() {
        removeCallbacks(playRunnable)
        if (playDelay > 0 && realCount() > 1) postDelayed(playRunnable, playDelay.toLong())
    }

    private fun playNext() {
        val count = adapter?.count ?: 0
        if (count > 1) viewPager.setCurrentItem((viewPager.currentItem + 1) % count, true)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(playRunnable)
        super.onDetachedFromWindow()
    }
}
