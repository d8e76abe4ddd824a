package com.jalvetec.log

/**
 * The console printer JalvetecLogger keeps beside xlog.
 */
interface Printer {
    fun d(`object`: Any?)

    fun d(message: String?, vararg args: Any?)

    fun d(msg: String)

    fun e(message: String?, vararg args: Any?)

    fun e(throwable: Throwable?, message: String?, vararg args: Any?)

    fun i(message: String?, vararg args: Any?)

    fun json(message: String)

    fun t(tag: String?): Printer

    fun w(message: String?, vararg args: Any?)
}
