package com.jalvetec.laihuabase.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshFooter
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnLoadmoreListener
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshLoadmoreListener
import kotlin.math.abs

/**
 * 刷新布局：内容到顶后下拉超过阈值刷新，到底后上拉超过阈值加载更多（底部显示 footer）
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {

    private var enableRefresh = true
    private var enableLoadmore = true
    private var enableLoadmoreWhenContentNotFull = true
    private var enableChildHorizontalTouchEvent = false
    private var loadmoreFinished = false
    private var isRefreshing = false
    private var isLoading = false

    private var refreshListener: OnRefreshListener? = null
    private var loadmoreListener: OnLoadmoreListener? = null
    private var footer: RefreshFooter? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val triggerDistance = resources.displayMetrics.density * 60
    private var downX = 0f
    private var downY = 0f
    private var dragging = 0 // 1 下拉，-1 上拉

    val refreshFooter: RefreshFooter?
        get() = footer

    private val contentView: View?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== footer?.getView() }

    fun setRefreshFooter(footer: RefreshFooter): SmartRefreshLayout {
        this.footer?.let { removeView(it.getView()) }
        this.footer = footer
        footer.setLoadmoreFinished(loadmoreFinished)
        footer.getView().visibility = View.GONE
        addView(footer.getView(), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        return this
    }

    fun setOnRefreshListener(listener: OnRefreshListener): SmartRefreshLayout {
        refreshListener = listener
        return this
    }

    fun setOnLoadmoreListener(listener: OnLoadmoreListener): SmartRefreshLayout {
        loadmoreListener = listener
        return this
    }

    fun setOnRefreshLoadmoreListener(listener: OnRefreshLoadmoreListener): SmartRefreshLayout {
        refreshListener = listener
        loadmoreListener = listener
        return this
    }

    override fun setEnableRefresh(enable: Boolean): SmartRefreshLayout {
        enableRefresh = enable
        return this
    }

    override fun setEnableLoadmore(enable: Boolean): SmartRefreshLayout {
        enableLoadmore = enable
        return this
    }

    fun setEnableLoadmoreWhenContentNotFull(enable: Boolean): SmartRefreshLayout {
        enableLoadmoreWhenContentNotFull = enable
        return this
    }

    /**
     * 为 true 时横向滑动交给子 View
     */
    fun setEnableChildHorizontalTouchEvent(enable: Boolean): SmartRefreshLayout {
        enableChildHorizontalTouchEvent = enable
        return this
    }

    override fun setLoadmoreFinished(finished: Boolean): SmartRefreshLayout {
        loadmoreFinished = finished
        footer?.setLoadmoreFinished(finished)
        footer?.getView()?.visibility = if (finished) View.VISIBLE else View.GONE
        return this
    }

    override fun autoRefresh(): Boolean {
        if (isRefreshing || isLoading) return false
        startRefresh()
        return true
    }

    override fun finishRefresh() = finishRefresh(0, true)

    override fun finishRefresh(delayed: Int) = finishRefresh(delayed, true)

    override fun finishRefresh(success: Boolean) = finishRefresh(0, success)

    private fun finishRefresh(delayed: Int, success: Boolean): SmartRefreshLayout {
        postDelayed({
            isRefreshing = false
            contentView?.translationY = 0f
        }, delayed.toLong())
        return this
    }

    override fun finishLoadmore() = finishLoadmore(0, true)

    override fun finishLoadmore(delayed: Int) = finishLoadmore(delayed, true)

    override fun finishLoadmore(success: Boolean) = finishLoadmore(0, success)

    private fun finishLoadmore(delayed: Int, success: Boolean): SmartRefreshLayout {
        postDelayed({
            isLoading = false
            contentView?.translationY = 0f
            footer?.onFinish(success)
            if (!loadmoreFinished) footer?.getView()?.visibility = View.GONE
        }, delayed.toLong())
        return this
    }

    private fun startRefresh() {
        isRefreshing = true
        refreshListener?.onRefresh(this)
    }

    private fun startLoadmore() {
        isLoading = true
        footer?.getView()?.visibility = View.VISIBLE
        footer?.onLoading()
        loadmoreListener?.onLoadmore(this)
    }

    private fun canRefresh() = enableRefresh && !isRefreshing && !isLoading && contentView?.canScrollVertically(-1) != true

    private fun canLoadmore(): Boolean {
        val content = contentView ?: return false
        if (!enableLoadmore || loadmoreFinished || isRefreshing || isLoading || content.canScrollVertically(1)) return false
        return enableLoadmoreWhenContentNotFull || content.canScrollVertically(-1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = 0
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (enableChildHorizontalTouchEvent && abs(dx) > abs(dy)) return false
                if (dy > touchSlop && canRefresh()) dragging = 1
                else if (dy < -touchSlop && canLoadmore()) dragging = -1
                return dragging != 0
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dragging == 0) return super.onTouchEvent(event)
        val dy = event.y - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> contentView?.translationY =
                if (dragging > 0) dy.coerceAtLeast(0f) / 2 else dy.coerceAtMost(0f) / 2
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val triggered = event.actionMasked == MotionEvent.ACTION_UP && abs(dy) / 2 >= triggerDistance
                contentView?.translationY = 0f
                if (triggered) {
                    if (dragging > 0) startRefresh() else startLoadmore()
                }
                dragging = 0
            }
        }
        return true
    }
}
