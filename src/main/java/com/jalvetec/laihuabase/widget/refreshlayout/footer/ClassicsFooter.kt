package com.jalvetec.laihuabase.widget.refreshlayout.footer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshFooter

/**
 * 文字样式的加载更多底部视图
 */
class ClassicsFooter @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    TextView(context, attrs), RefreshFooter {

    private var isFinished = false
    private var isNotFinishedShown = true

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#666666"))
        val padding = (resources.displayMetrics.density * 12).toInt()
        setPadding(padding, padding, padding, padding)
        showState()
    }

    override fun getView(): View = this

    override fun onLoading() {
        if (!isFinished) text = "正在加载..."
    }

    override fun onFinish(success: Boolean) {
        if (!success && !isFinished) text = "加载失败" else showState()
    }

    override fun setLoadmoreFinished(finished: Boolean): Boolean {
        isFinished = finished
        showState()
        return true
    }

    /**
     * 未全部加载完时是否显示“上拉加载更多”
     */
    fun setIsNotFinished(show: Boolean) {
        isNotFinishedShown = show
        showState()
    }

    private fun showState() {
        text = when {
            isFinished -> "没有更多数据了"
            isNotFinishedShown -> "上拉加载更多"
            else -> ""
        }
    }
}
