package com.jalvetec.laihuabase.widget.banner

/**
 * 轮播图的页码指示
 */
interface HintView {
    fun initView(length: Int)

    fun setCurrent(current: Int)
}
