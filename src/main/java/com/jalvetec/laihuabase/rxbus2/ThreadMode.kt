package com.jalvetec.laihuabase.rxbus2

enum class ThreadMode {
    /** 在发送事件的线程调用 */
    CURRENT_THREAD,
    /** 在主线程调用 */
    MAIN
}
