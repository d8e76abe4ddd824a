/*
 * Helpers shared by the app tests, which run on Robolectric's paused main looper while OkHttp and
 * timer work runs on real threads. settle() and its callers therefore alternate real 100 ms sleeps
 * with 100 ms advances of the looper clock, so replies posted back from other threads get handled.
 * server() must run first in each test: it resets the login, the RxBus subscriptions and
 * AnimationUtils' per-thread clock, all of which outlive a test in the same process. texts() and
 * withText() read the visible view tree depth first. get() and logIn() reach the server directly
 * and through the app's Retrofit.
 */
package com.jalvetec.smartoon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.stubserver.StubServer
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.sign

/** What the job tests share: the server stand-in, the clock, reading the screen, logging in as LoginPresenter does. */
object Jobs {

    /**
     * Starts the server stand-in and points the app at it (the develop_server_url setting). Each job starts as a new
     * user: logged out (AccountUtils outlives a test), with no screen of an earlier test still on the bus. The clock
     * starts anew in each test, but AnimationUtils keeps the last frame time of the test before, which would start
     * a slide begun in a frame (a drawer's) in the future: that is dropped too.
     */
    fun server(): StubServer {
        AccountUtils.clearAccountInfo()
        (AnimationUtils::class.java.getDeclaredField("sAnimationState").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        val subscriptions = RxBus::class.java.getDeclaredField("subscriptions").apply { isAccessible = true }
        (subscriptions.get(RxBus.getDefault()) as HashMap<*, *>).apply {
            // Each subscription is disposed before the map is cleared, so screens of an earlier
            // test stop receiving events, not merely stop being listed.
            values.forEach { (it as Disposable).dispose() }
            clear()
        }
        return StubServer.start().also { SPUtils.putString("develop_server_url", it.url()) }
    }

    /** Runs the main looper and lets the network and timer threads work for about ms milliseconds. */
    fun settle(ms: Long) {
        // At least one slice runs: settle(50) still sleeps and idles 100 ms, and settle(250) runs
        // 2 slices (200 ms) because of integer division.
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            // idleFor moves the looper clock 100 ms ahead, running every message due by then,
            // including those posted during the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Pulls the list up from its end, as a finger does to load the next page. */
    fun pullUp(list: RecyclerView) {
        // Requires a non-null adapter and a SmartRefreshLayout as the list's direct parent.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(200)
        val layout = list.parent as SmartRefreshLayout
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        // The finger starts 10 px above the bottom. It moves 40 px to pass the touch slop, then up
        // by 80% of y, and lifts there. For a height of 1520, y is 1510 and the finger ends at
        // 1510 − 1208 = 302. All events share time t.
        val y = layout.height - 10f
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to y * 0.8f, MotionEvent.ACTION_UP to y * 0.8f)) {
            val e = MotionEvent.obtain(t, t, action, x, y - dy, 0)
            layout.dispatchTouchEvent(e)
            e.recycle()
        }
        // Gives the load request and its reply time to arrive and be shown.
        settle(1500)
    }

    /**
     * A finger put down at (x, fromY) of the window and moved to toY, first just past the touch slop, then in steps of
     * 10 px, with the looper run between. Frames are drawn before and after it, so a drawer's slide (computeScroll)
     * ends as on a device.
     */
    fun drag(window: View, x: Float, fromY: Float, toY: Float) {
        frames(window)
        val direction = sign(toY - fromY)
        // For example, with a slop of 16 and a drag from 1000 to 960, direction is −1. Moves go to
        // 983, 973 and 963, takeWhile stops at 953, and 960 is appended. When fromY equals toY,
        // direction is 0 and the only move is toY.
        val moves = generateSequence(fromY + direction * (ViewConfiguration.get(window.context).scaledTouchSlop + 1)) { it + direction * 10 }
                .takeWhile { (toY - it) * direction > 0 }.toList() + toY
        val t = SystemClock.uptimeMillis()
        (listOf(MotionEvent.ACTION_DOWN to fromY) + moves.map { MotionEvent.ACTION_MOVE to it } + (MotionEvent.ACTION_UP to toY))
                .forEachIndexed { i, (action, y) ->
                    val e = MotionEvent.obtain(t, t + i * 10L, action, x, y, 0)
                    window.dispatchTouchEvent(e)
                    e.recycle()
                    shadowOf(Looper.getMainLooper()).idle()
                }
        frames(window)
    }

    /** Runs the looper for 800 ms drawing the window each 100 ms, the frames that Robolectric does not draw by itself. */
    fun frames(window: View) {
        // The window must already be laid out: createBitmap rejects a width or height of 0.
        val canvas = Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))
        // 8 rounds of drawing plus settle(100) make the 800 ms.
        repeat(8) {
            window.draw(canvas)
            settle(100)
        }
    }

    /**
     * Collects text in depth-first child order. An INVISIBLE or GONE view hides its whole subtree,
     * and buttons and edit fields count, being TextViews.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible TextView showing exactly this text, if any. */
    fun withText(view: View, text: String): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView -> view.takeIf { it.text.toString() == text }
        // Returns the first match in the same depth-first order texts() uses.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    /** The server's answer (its data field) to a GET as the given session cookie, if any. */
    fun get(server: StubServer, path: String, cookie: String? = null): JsonElement {
        val request = Request.Builder().url(server.url() + path)
        cookie?.let { request.header("Cookie", it) }
        // Blocks the calling thread on the call, so the main looper is not needed. The body must
        // be a JSON object.
        return JsonParser.parseString(OkHttpClient().newCall(request.build()).execute().body()!!.string())
                .asJsonObject["data"]
    }

    /** Logs in through the app's UserApi and stores the account as LoginPresenter does. */
    fun logIn(account: String = "demo@example.com", password: String = "123456"): UserEntity {
        // Cleared first, so no earlier session is sent with the login.
        AccountUtils.clearAccountInfo()
        val user = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
                .login(account, password).blockingFirst()
        AccountUtils.saveUserId(user.id)
        AccountMgr.saveAccountInfo(user)
        return user
    }
}
