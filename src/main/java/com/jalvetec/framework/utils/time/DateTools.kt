/*
 * Converts between epoch milliseconds and date strings with SimpleDateFormat patterns, formats
 * durations and compares times by calendar day. Formatting goes through formatTime(Long, String)
 * in the default time zone and locale. Parsing goes through formatTime(String?, String), which
 * yields -1 on failure, or parseTime, which yields FkConstants.ZERO_NUM instead. getSecDiff builds
 * on the -1 sentinel and isCurrTimeBelongRegion on parseTime.
 */
package com.jalvetec.framework.utils.time

import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.LhStringUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateTools {
    val FORMAT_YYMMDDHHMM = "yyyyMMddHHmm"
    private const val FORMAT_HH_MM_SS = "HH:mm:ss"
    private const val FORMAT_MM_SS = "mm:ss"
    private const val FORMAT_MM_DD_HH_MM = "MM-dd HH:mm"

    //年月日
    val FORMAT_YYYY_MM_DD_FULL_TIME = "yyyy-MM-dd HH:mm:ss"
    val FORMAT_YYYY_MM_DD_LIMIT_TIME = "yyyy-MM-dd"
    val FORMAT_YYYY = "yyyy"
    val MM_DD = "MM-dd"
    /**
     * yyyyMMdd gives eight digits, year first, so getYMDNum can read it as an Int whose order
     * follows date order.
     */
    private val YMD_NUM_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.US)

    /** 时间毫秒数（转本地时间） 按格式化  */
    fun formatTime(time: Long, param: String): String {
        // A new formatter is built on each call with the default locale and time zone, so the same
        // millis can render differently on devices with other settings.
        return SimpleDateFormat(param).format(Date(time))
    }

    /** 默认格式化  */
    fun formatTimeDefault(time: Long): String {
        return formatTime(time, FORMAT_YYYY_MM_DD_FULL_TIME)
    }

    /** 年月日格式化  */
    fun formatTimeLimit(time: Long): String {
        return formatTime(time, FORMAT_YYYY_MM_DD_LIMIT_TIME)
    }

    /** 小时格式化  */
    fun formatTimeHours(time: Long): String {
        return formatTime(time, FORMAT_HH_MM_SS)
    }

    fun formatTimeDayHours(time: Long): String {
        return formatTime(time, FORMAT_MM_DD_HH_MM)
    }

    /**
     * Keeps only minutes and seconds within the current hour, dropping whole hours; 3,725,000 ms
     * is 62 minutes minus 60 and 3725 seconds minus 3720, giving "02:05".
     */
    fun formatMmSs(millis: Long): String {
        return String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(
                    millis
                )
            ),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(millis)
            )
        )
    }

    /** 时间转时间毫秒数  */
    @Suppress("SimpleDateFormat")
    fun formatTime(time: String?, format: String): Long {
        // -1 is returned for null, empty or unparsable input; getSecDiff checks for this value.
        var lTime: Long = -1
        if (time != null && time != "") {
            val sdf = SimpleDateFormat(format)
            try {
                val date = sdf.parse(time)
                lTime = date.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return lTime
    }

    /** 是否一天内  */
    fun isOneDay(
        time1: String?,
        time2: Long
    ): Boolean {
        // Compares time1 as text with the local yyyy-MM-dd rendering of time2, so time1 must be in
        // exactly that format; a time2 of 0 is treated as unset.
        return if (time1 == null || time2 == 0L) {
            false
        } else time1 == formatTimeLimit(time2)
    }

    /**
     * 获取两时间的秒差
     */
    fun getSecDiff(
        time1: String,
        time2: String
    ): Long {
        var diff = 0L
        val format = FORMAT_YYYY_MM_DD_FULL_TIME
        val time11 = formatTime(time1, format)
        val time22 = formatTime(time2, format)
        // Gives -1 if either string fails to parse as yyyy-MM-dd HH:mm:ss; otherwise the absolute
        // difference truncated to whole seconds, so 10:00:00 and 10:01:30 give 90.
        if (time11 != -1L && time22 != -1L) {
            diff = if (time11 > time22) {
                (time11 - time22) / 1000
            } else {
                (time22 - time11) / 1000
            }
        } else {
            return -1
        }
        return diff
    }

    /**
     * 获取两时间的秒差
     * @param lTime1 时间毫秒数
     */
    fun getSecDiff(
        lTime1: Long,
        time2: String
    ): Long {
        val format = FORMAT_YYYY_MM_DD_FULL_TIME
        val time22 = formatTime(time2, format)
        // An lTime1 of -1 is treated like a failed parse of time2 and gives -1; otherwise the
        // result is the absolute difference in whole seconds.
        if (lTime1 == -1L || time22 == -1L) {
            return -1
        }
        val diff = if (lTime1 > time22) {
            (lTime1 - time22) / 1000
        } else {
            (time22 - lTime1) / 1000
        }
        return diff
    }

    /**
     * 获取YMD整数，方便做比较
     */
    fun getYMDNum(time: Long): Int {
        return YMD_NUM_FORMAT.format(Date(time)).toInt()
    }

    fun parseTime(timeStamp: String?): Long {
        if (timeStamp == null) {
            // Null input, and any exception from parsing below, yield FkConstants.ZERO_NUM as a
            // Long rather than the -1 that formatTime uses.
            return FkConstants.ZERO_NUM.toLong()
        }
        try {
            return SimpleDateFormat(
                FORMAT_YYYY_MM_DD_FULL_TIME,
                Locale.CHINA
            ).parse(timeStamp)!!.time
        } catch (e: Exception) {
        }
        return FkConstants.ZERO_NUM.toLong()
    }

    /**
     * 与当前时间做比较 判断出过去一天
     */
    fun hasPastNatureDay(oldTime: Long): Boolean {
        // Compares local calendar days, not elapsed time, so 23:59 on the previous day counts as
        // past by 00:01.
        val nowDay = getYMDNum(System.currentTimeMillis())
        val oldDay = getYMDNum(oldTime)
        return nowDay > oldDay
    }

    /**
     * 判断当前时间是否属于[startTime,endTime]区间
     */
    fun isCurrTimeBelongRegion(
        startTime: String,
        endTime: String
    ): Boolean {
        // Both ends must be non-blank and are parsed as yyyy-MM-dd HH:mm:ss; the check is
        // inclusive at both ends, and an end that fails to parse is compared as
        // FkConstants.ZERO_NUM.
        if (LhStringUtils.isBlank(startTime) || LhStringUtils.isBlank(endTime)) {
            return false
        }
        val currMs = System.currentTimeMillis()
        val startMs = parseTime(startTime)
        val endMs = parseTime(endTime)
        return startMs <= currMs && endMs >= currMs
    }

    /**
     * 秒转化成时间 HH:mm:ss
     */
    fun secToTime(time: Int): String {
        var timeStr: String
        val hour: Int
        var minute: Int
        val second: Int
        // Non-positive input gives "00:00:00"; under an hour the hour field stays 00, so 125 gives
        // "00:02:05".
        if (time <= 0) {
            return "00:00:00"
        } else {
            minute = time / 60
            if (minute < 60) {
                second = time % 60
                timeStr = "00:" + unitFormat(minute) + ":" + unitFormat(second)
            } else {
                hour = minute / 60
                // An hour value of 100 or more, meaning 360000 seconds or more, is clamped so the
                // result keeps two hour digits.
                if (hour > 99) {
                    return "99:59:59"
                }
                minute %= 60
                // The seconds left after hours and minutes are removed; for 3725, hour is 1,
                // minute is 62 % 60 = 2 and second is 3725 - 3600 - 120 = 5, giving "01:02:05".
                second = time - hour * 3600 - minute * 60
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second)
            }
        }
        return timeStr
    }

    fun unitFormat(i: Int): String {
        var retStr: String? = null
        // Pads 0 to 9 to two digits; negative or larger values are returned as plain decimal.
        if (i >= 0 && i <= 9) {
            retStr = "0" + Integer.toString(i)
        } else {
            retStr = "" + i
        }
        return retStr
    }
}
