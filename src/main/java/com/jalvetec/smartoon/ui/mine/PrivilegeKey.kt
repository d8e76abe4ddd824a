package com.jalvetec.smartoon.ui.mine

//添加类型务必在此处声明
enum class PrivilegeKey(val maxDay: Int) {
    MARKET_SCORE(3),//评价5星好评
    SHARE_WORKS(3),//分享作品
    SHARE_APP(3)//分享APP
}
