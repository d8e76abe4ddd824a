/*
 * Helpers shared by the Mine tab and account tests: waiting for a condition, reading the latest
 * toast, resetting the toast rate limit, marking the device online, finding a list row, checking
 * the next started screen and posting a form as the logged-in session. until is the basic wait,
 * and row is built on it. freshToasts and online change state for the whole process, so a test
 * calls them in its setup, before it builds the screens that toast or check the network.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.smartoon.Jobs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** What the account and Mine tab tests share beyond Jobs. */
object MineTests {

    /** Runs the app until done holds (at most 10 s). */
    fun until(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time. done is checked before the deadline, so a condition
        // that already holds passes without any settle.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // A timeout fails the test with the description, e.g. "timed out: a row 'Help'".
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Jobs.settle(100)
        }
    }

    /** The latest toast; ToastUtils posts them. */
    fun toast(): String? {
        // A toast posted to the main looper exists only once the looper is idled; without this the
        // text can still be the previous toast's.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Lets the next rate-limited toast show: the limit's clock (elapsedRealtime) starts again with each test while
     * ToastUtils keeps the time of the last one, and within a test limited toasts come faster than a user's taps.
     */
    fun freshToasts() {
        // Kotlin keeps a by-lazy property's Lazy in a private field named after the property with
        // $delegate appended, so reflection reaches the checker that ToastUtils holds; reading
        // value creates it if it did not exist yet.
        val field = ToastUtils::class.java.getDeclaredField("tooFastChecker\$delegate").apply { isAccessible = true }
        ((field.get(ToastUtils) as Lazy<*>).value as TooFastChecker).cancel()
    }

    /** The device is online (gotoWebActivity checks it). */
    fun online() {
        // The capabilities are attached to whichever network the shadow ConnectivityManager
        // reports as active, and they carry only NET_CAPABILITY_INTERNET.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** The list row showing this title, once it shows. */
    fun row(root: View, title: String): View {
        // withText finds the text view, not the row, so the loop climbs parents until the next
        // parent is the RecyclerView; that ancestor is the item view.
        until("a row '$title'") { Jobs.withText(root, title) != null }
        var v: View = Jobs.withText(root, title)!!
        // If the title is not inside a RecyclerView, the climb ends in a cast failure once a
        // parent is no longer a View.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    /** The class of the next activity the app started from this one, and its intent. */
    inline fun <reified A : Activity> next(from: Activity): android.content.Intent {
        // nextStartedActivity removes the intent it returns, so each call checks the next launch;
        // a null intent gives a null class name and fails the equality.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent?.component?.className)
        return intent
    }

    /** A form POST to the stand-in as the app's session (for what another issue's screen would do). */
    fun post(server: com.jalvetec.stubserver.StubServer, path: String, vararg form: Pair<String, String>) {
        val body = okhttp3.FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // The Cookie header carries the current session, so the server stores the form as that
        // user's; the response is closed unread because only the server's state matters.
        val request = okhttp3.Request.Builder().url(server.url() + path).post(body)
                .header("Cookie", com.jalvetec.laihuabase.http.AccountUtils.getCookieString()).build()
        okhttp3.OkHttpClient().newCall(request).execute().close()
    }
}
