package com.jalvetec.laihuabase.base

/**
 * Base for screen configs; subclasses add their own switches. The RxBus flag is read once in
 * onCreate and again in onDestroy.
 */
open class AppConfig{
    /**
     * 是否注册 RxBus 事件
     */
    @set:JvmName("isApplyRxBusSet")
    var isApplyRxBus = false

    /*
     * Screens set each flag as `applyRxBus = true`, `setApplyRxBus(true)` or `isApplyRxBus = true`;
     * all three forms write the one flag the base classes read (here and in ActivityConfig).
     */
    var applyRxBus: Boolean
        get() = isApplyRxBus
        @JvmName("applyRxBusSet") set(value) { isApplyRxBus = value }

    fun setApplyRxBus(value: Boolean) { isApplyRxBus = value }
}

