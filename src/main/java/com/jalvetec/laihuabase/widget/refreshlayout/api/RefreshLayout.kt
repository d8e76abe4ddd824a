package com.jalvetec.laihuabase.widget.refreshlayout.api

/**
 * 刷新布局：下拉刷新、上拉加载更多
 */
interface RefreshLayout {
    fun finishRefresh(): RefreshLayout
    fun finishRefresh(delayed: Int): RefreshLayout
    fun finishRefresh(success: Boolean): RefreshLayout
    fun finishLoadmore(): RefreshLayout
    fun finishLoadmore(delayed: Int): RefreshLayout
    fun finishLoadmore(success: Boolean): RefreshLayout
    fun setEnableRefresh(enable: Boolean): RefreshLayout
    fun setEnableLoadmore(enable: Boolean): RefreshLayout
    fun setLoadmoreFinished(finished: Boolean): RefreshLayout
    fun autoRefresh(): Boolean
}
