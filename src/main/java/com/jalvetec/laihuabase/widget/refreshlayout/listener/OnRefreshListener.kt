package com.jalvetec.laihuabase.widget.refreshlayout.listener

import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout

fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
