/*
 * Turns epoch milliseconds into a relative display label, with a Long extension that delegates to
 * it, and parses UTC timestamp strings into a local yyyy-MM-dd date or into milliseconds.
 */
@file:JvmName("DateToolsKt")

package com.jalvetec.framework.utils.time

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 转化时间格式
 */
fun parsetLHTime(time: Long): String {
    val date = System.currentTimeMillis()
    val diff = (date - time) / 1000 //单位：秒
    // A time in a different local calendar year from now skips the relative labels and is shown as
    // yyyy-MM-dd.
    if (DateTools.formatTime(time, DateTools.FORMAT_YYYY)
            != DateTools.formatTime(date, DateTools.FORMAT_YYYY)) {
        return DateTools.formatTimeLimit(time)
    }
    // The thresholds apply to elapsed seconds: 7200 gives "2小时前", 200000 gives "2天前", and three
    // days or more falls through to MM-dd.
    return when {
        diff < 60 -> "刚刚"
        diff < 60 * 60 -> "${(diff / 60).toInt()}分钟前"
        diff < 60 * 60 * 24 -> "${(diff / 3600).toInt()}小时前"
        diff < 60 * 60 * 24 * 3 -> "${(diff / (3600 * 24)).toInt()}天前"
        //时间范围内,在一年内则格式化返回： XX月XX日
        else -> DateTools.formatTime(time, DateTools.MM_DD)
    }
}

@JvmName("parsetLHTimeExt")
fun Long.parsetLHTime(): String = parsetLHTime(this)

/**
 * UTC 时间字符串 -> 本地日期 yyyy-MM-dd
 */
fun getTimeFromUTC(str:String?):String {
    return if (str != null) {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z")
        // Every "Z" is replaced with " UTC" so that the Z pattern letter can read the zone; input
        // that does not match the pattern throws instead of returning a default.
        val date: Date = sdf.parse(str.replace("Z", " UTC"))!!
        DateTools.formatTimeLimit(date.time)
    } else {
        ""
    }
}

/**
 * UTC 时间字符串 -> 时间毫秒数
 */
fun getTimesmapFromUTC(str:String?):Long {
    return if (str != null) {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z")
        val date: Date = sdf.parse(str.replace("Z", " UTC"))!!
        date.time
    } else {
        // Null input gives 0 milliseconds.
        0
    }
}
