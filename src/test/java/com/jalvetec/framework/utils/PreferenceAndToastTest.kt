/*
 * Checks that SPUtils values are read, written and removed correctly. Also checks that
 * ToastUtils.showLimited shows a string resource only once when called twice in a row, and shows
 * nothing for a blank string. TestAppInject is installed before each test to provide the
 * application.
 */
package com.jalvetec.framework.utils

import com.jalvetec.framework.TestAppInject
import com.jalvetec.smartoon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreferenceAndToastTest {

    @Before
    fun setUp() = TestAppInject.install()

    @Test
    fun preferencesKeepValuesUntilRemoved() {
        // An unset string key reads as empty, and an unset boolean returns the default given.
        assertEquals("", SPUtils.getString("account_info"))
        assertTrue(SPUtils.getBoolean("show_guide", true))

        SPUtils.putString("account_info", "{\"id\":7}")
        SPUtils.putBoolean("show_guide", false)
        SPUtils.putLong("user_id", 7L)
        assertEquals("{\"id\":7}", SPUtils.getString("account_info"))
        assertFalse(SPUtils.getBoolean("show_guide", true))
        assertEquals(7L, SPUtils.getLong("user_id", 0L))

        // After removal the getter falls back to its default again, here 0.
        SPUtils.remove("user_id")
        assertEquals(0L, SPUtils.getLong("user_id", 0L))
    }

    @Test
    fun limitedToastShowsTheStringResourceOnceWithinTheInterval() {
        ToastUtils.showLimited(R.string.app_name)
        ToastUtils.showLimited(R.string.app_name)
        // Idling the main looper runs any posted toast work before ShadowToast is read.
        ShadowLooper.idleMainLooper()

        assertEquals("Smartoon", ShadowToast.getTextOfLatestToast())
        // The second call falls within the interval and is dropped, so exactly one toast is
        // counted.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun blankToastIsNotShown() {
        // A string made only of spaces counts as blank.
        ToastUtils.showLimited("  ")
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getLatestToast())
    }
}
