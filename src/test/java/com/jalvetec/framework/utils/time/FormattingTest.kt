/*
 * Checks the text formatting helpers. parsetLHTime turns a past timestamp into relative text and
 * uses a yyyy-MM-dd date for last year. DateTools turns seconds and milliseconds into clock
 * strings and gives second differences. LhStringUtils trims prices, parses integers, shortens
 * titles and rewrites URLs.
 */
package com.jalvetec.framework.utils.time

import com.jalvetec.framework.utils.LhStringUtils
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattingTest {

    @Test
    fun relativeTimeOfWorksAndComments() {
        val now = System.currentTimeMillis()
        // 20 s ago and 5 min 1 s ago fall into different ranges, each with its own expected text.
        assertEquals("刚刚", parsetLHTime(now - 20_000))
        assertEquals("5分钟前", parsetLHTime(now - 5 * 60_000 - 1000))
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        assertEquals(DateTools.formatTime(lastYear, "yyyy-MM-dd"), parsetLHTime(lastYear))
    }

    @Test
    fun durationsAndDates() {
        // 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", DateTools.secToTime(3725))
        assertEquals("00:00:00", DateTools.secToTime(0))
        // 3 725 000 ms is 62 min 5 s, yet the expected text is 02:05, so the minutes shown wrap at
        // the hour.
        assertEquals("02:05", DateTools.formatMmSs(3_725_000))
        // An unparsable date gives -1. The difference is the first time minus the second, here 90
        // s.
        assertEquals(-1L, DateTools.getSecDiff("2024-01-01 00:00:00", "not a date"))
        assertEquals(90L, DateTools.getSecDiff("2024-01-01 00:01:30", "2024-01-01 00:00:00"))
    }

    @Test
    fun pricesNumbersAndTitles() {
        // Trailing zeros are dropped, and so is a decimal point left with nothing after it.
        assertEquals("9.9", LhStringUtils.getDisplayPrice("9.90"))
        assertEquals("10", LhStringUtils.getDisplayPrice("10.00"))
        assertEquals("", LhStringUtils.getDisplayPrice(null))
        assertEquals(-11, LhStringUtils.parseInt("abc", -11))
        assertEquals(12, LhStringUtils.parseInt(" 12 "))
        // The first 12 characters are kept and "..." is appended.
        assertEquals("ABCDEFGHIJKL...", LhStringUtils.getSubStrEnd("ABCDEFGHIJKLMNOP", 12))
        assertEquals("http://example.org/a", LhStringUtils.remedyUrlHttp("example.org/a"))
        assertEquals("https://example.org/information/3", LhStringUtils.replaceApplyUrl("https://example.org/main/3", "/", "main", "information"))
    }
}
