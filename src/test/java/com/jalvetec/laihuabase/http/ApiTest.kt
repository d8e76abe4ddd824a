/*
 * Builds Api with RetrofitMgr and calls it against com.sun's HttpServer. Every request's headers
 * are recorded. Every response is the current answer text plus any answerHeaders, so a test sets
 * both before its call. setUp installs a fresh TestAppInject, stores the URL and calls
 * AccountUtils.init. The tests cover URL building, unwrapping the envelope into data or an
 * ApiException, checking for empty lists, and the session cookie from being set to being cleared.
 */
package com.jalvetec.laihuabase.http

import org.robolectric.RuntimeEnvironment
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.TestAppInject
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.getRealUrl
import com.sun.net.httpserver.HttpServer
import io.reactivex.Observable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET

/**
 * RetrofitMgr's stack (call adapter, DataBuilder, interceptors) against a loopback server whose
 * answers each test sets; the server address reaches the app through develop_server_url.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {

    /**
     * Target type for the unwrapped data field in user().
     */
    data class User(val id: Long, val nickname: String)

    interface Api {
        @GET("list")
        fun list(): DataBuilder<ResultData<ArrayList<String>>>

        @GET("user")
        fun user(): Observable<User>
    }

    private lateinit var server: HttpServer
    private lateinit var appInject: TestAppInject
    private var answer = ""
    private val answerHeaders = HashMap<String, String>()
    /**
     * One header map per request, in arrival order, so last() is the most recent call.
     */
    private val requestHeaders = ArrayList<Map<String, List<String>>>()

    @Before
    fun setUp() {
        appInject = TestAppInject()
        Injection.appInject = appInject
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            requestHeaders.add(HashMap(ex.requestHeaders))
            answerHeaders.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val body = answer.toByteArray()
            // A positive length makes the server send a fixed-length body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        SPUtils.putString("develop_server_url", "http://127.0.0.1:${server.address.port}")
        AccountUtils.init()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * jalvetecRetrofit serves the API calls. commonRetrofit is only checked for its base URL.
     */
    private fun api() = RetrofitMgr.jalvetecRetrofit.create(Api::class.java)

    @Test
    fun developServerUrlPointsApiAndResourcesAtTheServer() {
        val url = "http://127.0.0.1:${server.address.port}"
        assertEquals(url, UrlHelper.getBaseUrl())
        assertEquals("$url/", UrlHelper.getResourceUrl())
        // A relative resource path gets the resource URL put in front of it. An absolute URL
        // passes through unchanged.
        assertEquals("$url/res/img/a.png", getRealUrl("res/img/a.png"))
        assertEquals("https://cdn.example/a.png", getRealUrl("https://cdn.example/a.png"))
        // The base URL gains a trailing slash.
        assertEquals("$url/", RetrofitMgr.commonRetrofit.baseUrl().toString())
    }

    @Test
    fun errorCodeBecomesApiException() {
        // Any code other than 200 fails the call with an ApiException that carries code and msg.
        // 401 is also marked as needing a new login.
        answer = """{"code":401,"msg":"not logged in","data":null}"""
        try {
            api().user().blockingFirst()
            fail("an error code must fail the call")
        } catch (e: ApiException) {
            assertEquals(401, e.errorCode)
            assertEquals("not logged in", e.message)
            assertTrue(e.isNeedRelogin)
            assertFalse(e.isEmptyException())
        }
    }

    @Test
    fun dataIsUnwrappedUnlessTheEnvelopeIsAsked() {
        answer = """{"code":200,"msg":"ok","data":{"id":7,"nickname":"ann"},"total":0}"""
        // Only data is returned when the method's type is the bare model.
        assertEquals(User(7, "ann"), api().user().blockingFirst())

        answer = """{"code":200,"msg":"ok","data":["a","b"],"total":5}"""
        val page = api().list().build().blockingFirst()
        assertEquals(listOf("a", "b"), page.data)
        // total comes from the envelope (5), not from the list size (2).
        assertEquals(5, page.total)
    }

    @Test
    fun emptyListFailsOnlyWhenChecked() {
        answer = """{"code":200,"msg":"ok","data":[],"total":0}"""
        // Without the check, an empty list is a normal result.
        assertTrue(api().list().build().blockingFirst().data.isEmpty())
        try {
            api().list().setCheckEmpty(true).build().blockingFirst()
            fail("an empty list must fail when checked")
        } catch (e: ApiException) {
            // The checked call fails with an ApiException marked as the empty case.
            assertTrue(e.isEmptyException())
        }
    }

    @Test
    fun sessionCookieIsKeptSentAndClearedOnLoginError() {
        AccountUtils.saveUserId(9)
        // The server sets a session cookie on this first response only.
        answerHeaders["Set-Cookie"] = "EGG_SESS=abc; Path=/"
        answer = """{"code":200,"msg":"ok","data":{"id":9,"nickname":"bo"}}"""
        api().user().blockingFirst()
        answerHeaders.clear()
        assertTrue(AccountUtils.hasLogined())

        api().user().blockingFirst()
        val sent = requestHeaders.last()
        // The stored cookie goes back as name=value without its Path attribute. HttpServer stores
        // header names with one leading capital, hence User-agent and Appversion.
        assertEquals(listOf("EGG_SESS=abc"), sent["Cookie"])
        assertEquals(listOf("android"), sent["User-agent"])
        assertEquals(listOf("1.0"), sent["Appversion"])

        // 403 also calls for a new login. This logs the user out, clears the cookie and notifies
        // the video list exactly once.
        answer = """{"code":403,"msg":"expired","data":null}"""
        try {
            api().user().blockingFirst()
        } catch (e: ApiException) {
            assertTrue(e.isNeedRelogin)
        }
        assertFalse(AccountUtils.hasLogined())
        assertEquals("", AccountUtils.getCookieString())
        assertEquals(1, appInject.mineVideoUpdates)
    }
}
