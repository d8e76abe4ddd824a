package com.jalvetec.laihuabase.base

/**
 * Base for screen configs; subclasses add their own switches. The RxBus flag is read once in
 * onCreate and again in onDestroy.
 */
open class AppConfig{
    /**
     * 是否注册 RxBus 事件
     */
    var isApplyRxBus = false
}
