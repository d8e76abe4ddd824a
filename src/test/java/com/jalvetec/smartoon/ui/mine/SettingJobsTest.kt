/*
 * Drives SettingActivity, AboutUsActivity and DevelopActivity through Robolectric as a logged-in
 * user, with a fresh StubServer for each test. setUp has to finish before any screen is built: it
 * starts the server, logs in, resets the toast limit and marks the device online. Each click that
 * should open a screen is checked through started, which takes the next intent the activity
 * launched, so the checks follow the order of the clicks. The developer test reads and writes
 * SPUtils keys, and it clears develop_status first so the seven-tap unlock starts from a known
 * state.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.web.WebActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.jalvetec.smartoon.ui.mine.MineTests.freshToasts
import com.jalvetec.smartoon.ui.mine.MineTests.online
import com.jalvetec.smartoon.ui.mine.MineTests.toast
import com.jalvetec.smartoon.ui.mine.MineTests.until

/** Settings, about us and the developer options, from the Mine tab's settings. */
@RunWith(RobolectricTestRunner::class)
class SettingJobsTest {

    /**
     * Started in setUp and stopped in tearDown, so no server state carries over from one test to
     * the next.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Jobs.server()
        // The login needs the server, so it comes after it. The toast reset and the online state
        // follow, before any screen exists.
        Jobs.logIn()
        freshToasts()
        online()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Takes and removes the next started intent; the !! fails the test when a click started
     * nothing.
     */
    private fun started(from: android.app.Activity): Intent = shadowOf(from).nextStartedActivity!!

    // Contact by e-mail, help, course wiki, the cache size, privacy, check for an update (logging out: AccountJobsTest).
    @Test
    fun settingsRowsOpenTheirPagesClearTheCacheAndCheckForAnUpdate() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The contact row must start a SENDTO intent with a mailto URI, which opens an e-mail
        // composer and not an in-app page.
        settings.findViewById<View>(R.id.concat_us).performClick()
        started(settings).let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto", it.data!!.scheme)
        }
        // started takes one intent per click, so a row that opened nothing fails on its own turn
        // and cannot borrow a later row's launch.
        for (row in listOf(R.id.help_support, R.id.course, R.id.privacy)) {
            settings.findViewById<View>(row).performClick()
            assertEquals(WebActivity::class.java.name, started(settings).component!!.className)
        }

        // The cache row shows the size of Glide's and the API's caches.
        assertTrue(settings.findViewById<View>(R.id.clear_cache).findViewById<TextView>(R.id.item_setting_right_tv).text.endsWith("MB"))

        settings.findViewById<View>(R.id.check_update).performClick()
        // The update check finishes later, so the test polls the latest toast until it shows the
        // "is new version" string; any other result times out after ten seconds.
        until("the update check") { toast() == settings.getString(R.string.mine_setting_is_new_version) }

        settings.findViewById<View>(R.id.about_us).performClick()
        assertEquals(AboutUsActivity::class.java.name, started(settings).component!!.className)
    }

    // About us shows the version; seven taps on it open the developer options, which switch the
    // server type and close developer mode again.
    @Test
    fun aboutUsAndTheHiddenDeveloperOptions() {
        // The key stays in preferences between runs, so it is removed first and the unlock below
        // starts from off.
        SPUtils.remove("develop_status")
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val version = about.findViewById<TextView>(R.id.tv_version_name)
        // The displayed text is the assertion message, so a failure shows what the screen said.
        assertTrue(version.text.toString(), version.text.endsWith("1.0"))
        about.findViewById<View>(R.id.tv_privacy_policy).performClick()
        assertEquals(WebActivity::class.java.name, started(about).component!!.className)

        // Six taps must start nothing and the seventh starts DevelopActivity, which pins the
        // threshold at exactly seven.
        repeat(6) { version.performClick() }
        assertNull(shadowOf(about).nextStartedActivity)
        version.performClick()
        val toDevelop = started(about)
        assertEquals(DevelopActivity::class.java.name, toDevelop.component!!.className)

        // Built from the captured intent, so DevelopActivity gets the extras AboutUsActivity
        // passed. develop_status must read true once the screen is open.
        val develop = Robolectric.buildActivity(DevelopActivity::class.java, toDevelop).setup().get()
        assertTrue(SPUtils.getBoolean("develop_status", false))
        // Gives the developer screen time to finish setting up before the spinner is touched.
        Jobs.settle(600)
        val spinner = develop.findViewById<Spinner>(R.id.sp_server_type)
        // The test picks whichever position is not current, so the selection really changes
        // whatever server type was saved before.
        spinner.setSelection(if (spinner.selectedItemPosition == 0) 1 else 0)
        Jobs.settle(100)
        // The rule is that develop_server_qa is true exactly when position 0 is selected. The
        // default passed is the opposite of the expected value, so a key that was never written
        // fails.
        assertEquals(spinner.selectedItemPosition == 0, SPUtils.getBoolean("develop_server_qa", spinner.selectedItemPosition != 0))
        // Closing must turn develop_status off and finish the screen.
        develop.findViewById<View>(R.id.btn_close_develop).performClick()
        assertFalse(SPUtils.getBoolean("develop_status", false))
        assertTrue(develop.isFinishing)
    }
}
