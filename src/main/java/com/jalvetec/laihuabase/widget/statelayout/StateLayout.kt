package com.jalvetec.laihuabase.widget.statelayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * 状态布局：在内容之上显示加载中、空数据、加载失败、无网络；后三种带重试按钮（refreshClick）。
 * showContentView / hide 去掉状态视图，没有内容子 View 时整个布局隐藏。
 */
class StateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnViewRefreshListener {
        fun refreshClick()
        fun loginClick()
    }

    private var refreshListener: OnViewRefreshListener? = null
    private var stateView: View? = null

    fun setRefreshListener(listener: OnViewRefreshListener) {
        refreshListener = listener
    }

    /**
     * textRes 为 0 时显示默认文字
     */
    fun showLoadingView(textRes: Int = 0) =
        showState(if (textRes == 0) "加载中..." else context.getString(textRes), false, true)

    fun showEmptyView() = showState("暂无数据", true, false)

    fun showErrorView() = showState("加载失败", true, false)

    fun showNoNetworkView() = showState("网络连接失败，请检查网络", true, false)

    fun showContentView() = hide()

    fun hide() {
        stateView?.let { removeView(it) }
        stateView = null
        visibility = if (childCount > 0) View.VISIBLE else View.GONE
    }

    private fun showState(text: String, retry: Boolean, loading: Boolean) {
        stateView?.let { removeView(it) }
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            isClickable = true
            if (loading) addView(ProgressBar(context))
            addView(TextView(context).apply {
                this.text = text
                setTextColor(Color.parseColor("#666666"))
                gravity = Gravity.CENTER
            })
            if (retry) addView(Button(context).apply {
                this.text = "重试"
                setOnClickListener { refreshListener?.refreshClick() }
            })
        }
        stateView = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        visibility = View.VISIBLE
    }
}
