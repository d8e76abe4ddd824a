package com.jalvetec.laihuabase.widget.refreshlayout.api

import android.view.View

/**
 * 加载更多的底部视图
 */
interface RefreshFooter {
    fun getView(): View
    /** 开始加载 */
    fun onLoading()
    /** 加载结束（成功或失败） */
    fun onFinish(success: Boolean)
    /** 全部加载完成：不再加载更多 */
    fun setLoadmoreFinished(finished: Boolean): Boolean
}
