/*
 * Defines integer event codes grouped by high byte: 0x01xx for refreshes of platform home lists
 * and pinned great works, 0x02xx for creation-page drawer events.
 */
package com.jalvetec.laihuabase.constants

class EventCode {
    companion object {
        const val FIND_HOME_LIST_REFRESH = 0x0101 //画平台首页列表刷新
        const val FIND_GREAT_STATE_REFRESH = 0x0102 //画平台首页置顶佳作状态刷新
        const val TEMPLATE_HOME_LIST_REFRESH = 0x0103 //模板平台首页列表刷新
        const val COLLEGE_HOME_LIST_REFRESH = 0x0104 //学院平台首页列表刷新
        const val CREATE_CLOSE_DRAWER = 0x0201 //制作页关闭画面属性抽屉
        const val CREATE_CHANGE_STATE = 0x0202 //制作页切换抽屉底部导航栏
    }
}
