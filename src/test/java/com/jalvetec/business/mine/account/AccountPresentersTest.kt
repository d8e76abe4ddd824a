/*
 * Drives LoginPresenter and RegisterPresenter against a local StubServer. One Views object serves
 * as both screens and records each callback as a string event. Results arrive asynchronously, so
 * after each presenter call waitFor pumps the main looper until the expected event shows up.
 * Registration must follow a fixed order: the account is absent, a mail code is requested, the
 * code is read from the server and checked, register succeeds, the account now exists, and login
 * then stores the account in AccountMgr.
 */
package com.jalvetec.business.mine.account

import android.os.Bundle
import android.os.Looper
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.framework.TestAppInject
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Log-in and registration through the presenters, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountPresentersTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        TestAppInject.install()
        server = StubServer.start()
        // Every test gets a fresh server, and its URL replaces the one any earlier test stored.
        SPUtils.putString("develop_server_url", server.url())
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun wrongPasswordFailsWithTheServersMessage() {
        // A wrong password must give loginFailure, a toast with the server's own message, and no
        // stored account.
        val view = Views("demo@example.com", "not-the-password")
        LoginPresenter(view).login()
        waitFor { view.events.contains("loginFailure") }
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast())
        assertEquals(null, AccountMgr.getAccountInfo())
    }

    @Test
    fun newAccountRegistersWithItsMailCodeAndLogsIn() {
        val view = Views("new.user@example.com", "secret-1")
        val presenter = RegisterPresenter(view)
        presenter.checkAccountExists()
        waitFor { view.events.contains("checkAccountRes false") }

        presenter.getVerifyCode()
        waitFor { view.events.contains("getVerifyCodeRes true") }
        // The server keeps the code it would have mailed. Reading it back and storing it in the
        // view makes getVerifyCode return it to the presenter.
        view.code = server.codeSentTo(view.typedAccount)
        presenter.checkVerifyCode()
        waitFor { view.events.contains("checkVerifyCodeRes true") }

        presenter.register()
        waitFor { view.events.contains("onRegisterRes true") }
        // Checking again after registering confirms that the server now knows the account.
        presenter.checkAccountExists()
        waitFor { view.events.contains("checkAccountRes true") }

        LoginPresenter(view).login()
        waitFor { view.events.contains("loginSuccess") }
        assertEquals(view.typedAccount, AccountMgr.getAccountInfo()?.acc)
    }

    /**
     * Polls for at most 10 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps 20 ms so background work can move on. The assert after the loop makes a timeout fail
     * with "timed out" instead of passing silently.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    /** The login and registration screens: what the user typed, and what the presenters told them. */
    private class Views(val typedAccount: String, val typedPassword: String) : LoginContract.LoginView, RegisterContract.RegisterView {
        /**
         * Each callback adds one exact string, for example checkAccountRes(false) adds
         * "checkAccountRes false", and the tests wait for these strings.
         */
        val events = mutableListOf<String>()
        var code: String? = null

        override fun getAccount() = typedAccount
        override fun getPassword() = typedPassword
        /**
         * Until a code has been read from the server, this returns an empty string, never null.
         */
        override fun getVerifyCode() = code ?: ""
        override fun getChannelName() = "test"
        override fun loginSuccess() { events += "loginSuccess" }
        override fun loginFailure() { events += "loginFailure" }
        override fun showLoading() {}
        override fun closeLoading() {}
        override fun checkAccountRes(isExists: Boolean) { events += "checkAccountRes $isExists" }
        override fun getVerifyCodeRes(isSuccess: Boolean) { events += "getVerifyCodeRes $isSuccess" }
        override fun checkVerifyCodeRes(isSuccess: Boolean) { events += "checkVerifyCodeRes $isSuccess" }
        override fun onRegisterRes(isSuccess: Boolean) { events += "onRegisterRes $isSuccess" }
        override fun onResetPasswdRes(isSuccess: Boolean) {}
        override fun updateCodeBtnTimer(count: Int, integer: Int) {}
        override fun enableCodeBtn(enable: Boolean) {}
        override fun init(savedInstanceState: Bundle?) {}
        override fun getResId() = 0
        override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {}
        override fun hideLoadingDialog() {}
    }
}
