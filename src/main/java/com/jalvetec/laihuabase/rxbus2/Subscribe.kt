package com.jalvetec.laihuabase.rxbus2

/**
 * Marks a method RxBus calls. With a code, the method gets what send(code[, obj]) sends (no
 * parameter, or obj); without one, it gets each posted event of its parameter's type.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val code: Int = -1, val threadMode: ThreadMode = ThreadMode.CURRENT_THREAD)
