package com.jalvetec.smartoon

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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

/** What the job tests share: the server stand-in, the clock, reading the screen, logging in as LoginPresenter does. */
object Jobs {

    /**
     * Starts the server stand-in and points the app at it (the develop_server_url setting). Each job starts as a new
     * user: logged out (AccountUtils outlives a test), with no screen of an earlier test still on the bus.
     */
    fun server(): StubServer {
        AccountUtils.clearAccountInfo()
        val subscriptions = RxBus::class.java.getDeclaredField("subscriptions").apply { isAccessible = true }
        (subscriptions.get(RxBus.getDefault()) as HashMap<*, *>).apply {
            values.forEach { (it as Disposable).dispose() }
            clear()
        }
        return StubServer.start().also { SPUtils.putString("develop_server_url", it.url()) }
    }

    /** Runs the main looper and lets the network and timer threads work for about ms milliseconds. */
    fun settle(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Pulls the list up from its end, as a finger does to load the next page. */
    fun pullUp(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle(200)
        val layout = list.parent as SmartRefreshLayout
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        val y = layout.height - 10f
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to y * 0.8f, MotionEvent.ACTION_UP to y * 0.8f)) {
            val e = MotionEvent.obtain(t, t, action, x, y - dy, 0)
            layout.dispatchTouchEvent(e)
            e.recycle()
        }
        settle(1500)
    }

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
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    /** The server's answer (its data field) to a GET as the given session cookie, if any. */
    fun get(server: StubServer, path: String, cookie: String? = null): JsonElement {
        val request = Request.Builder().url(server.url() + path)
        cookie?.let { request.header("Cookie", it) }
        return JsonParser.parseString(OkHttpClient().newCall(request.build()).execute().body()!!.string())
                .asJsonObject["data"]
    }

    /** Logs in through the app's UserApi and stores the account as LoginPresenter does. */
    fun logIn(account: String = "demo@example.com", password: String = "123456"): UserEntity {
        AccountUtils.clearAccountInfo()
        val user = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.UserApi::class.java)
                .login(account, password).blockingFirst()
        AccountUtils.saveUserId(user.id)
        AccountMgr.saveAccountInfo(user)
        return user
    }
}
