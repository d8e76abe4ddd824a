/*
 * Drives the account screens under Robolectric against the StubServer that each test takes from
 * Jobs.server() and stops afterwards. Screens are opened in the order the app starts them: open
 * builds each next activity from the intent its predecessor started. returnResult carries a
 * finished screen's result back up the chain, because these screens close each other through
 * onActivityResult. Server answers arrive later, so their checks go through until, while checks
 * made before any request are asserted at once. Login state is read from AccountUtils and
 * AccountMgr, which every step shares.
 */
package com.jalvetec.smartoon.ui.mine

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.jalvetec.smartoon.ui.mine.MineTests.freshToasts
import com.jalvetec.smartoon.ui.mine.MineTests.next
import com.jalvetec.smartoon.ui.mine.MineTests.toast
import com.jalvetec.smartoon.ui.mine.MineTests.until

/** Logging in, registering, binding a phone and logging out, from the Mine tab through the real screens. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Stopped again in tearDown; the tests read sent verification codes back from this same
        // instance through codeSentTo.
        server = Jobs.server()
        // Called before every test, so toast() in a test reflects messages raised by that test.
        freshToasts()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds A and runs it through setup from the intent next<A> gives for from, so the new screen
     * gets the extras from set. The returned activity is not linked back to from for results;
     * returnResult supplies that.
     */
    private inline fun <reified A : Activity> open(from: Activity): A =
            Robolectric.buildActivity(A::class.java, next<A>(from)).setup().get()

    /**
     * Hands the result the finished activity set back to the one that started it for this request code, as Android
     * does (ShadowActivity.receiveResult does not reach onActivityResult of these screens).
     */
    private fun returnResult(from: Activity, to: Activity, requestCode: Int) {
        // onActivityResult is protected on Activity, so it is looked up by reflection and made
        // accessible. The code and intent passed are those the finished screen gave to setResult,
        // read from its shadow.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(to, requestCode, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        // Runs what the result handler posted to the main thread, such as the receiver finishing
        // itself, before the caller checks isFinishing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    // Logging in and out, with the rules: an empty field is refused before any request; a wrong password or an
    // unknown e-mail shows the server's message and stays logged out; logging out from the settings.
    @Test
    fun logInWithEmailFromTheMineTabThenLogOut() {
        // The path to the e-mail form goes from the Mine tab to LoginActivity, then
        // EmailRegActivity, then its log-in link to EmailLoginActivity. Each screen waits on the
        // next one's result.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.navigation_mine).performClick()
        val login = open<LoginActivity>(main)
        login.findViewById<android.view.View>(R.id.btn_login_continue).performClick()
        val reg = open<EmailRegActivity>(login)
        reg.findViewById<android.view.View>(R.id.tv_log_in).performClick()
        val email = open<EmailLoginActivity>(reg)
        val account = email.findViewById<EditText>(R.id.ed_email_login_account)
        val password = email.findViewById<EditText>(R.id.ed_email_login_password)
        val go = email.findViewById<android.view.View>(R.id.btn_email_login)

        go.performClick()
        // The account field is checked before the password. With both empty only the account
        // message appears, and the password message needs an account typed in first.
        assertEquals(email.getString(R.string.account_not_be_null), toast())
        account.setText("demo@example.com")
        go.performClick()
        assertEquals(email.getString(R.string.pwd_not_be_null), toast())

        password.setText("wrong-one")
        go.performClick()
        // The wrong password and the unknown account each come back as the server's own text,
        // compared literally.
        until("wrong password") { toast() == "Wrong account or password" }
        account.setText("nobody@example.com")
        password.setText("123456")
        go.performClick()
        until("unknown account") { toast() == "Account does not exist" }
        // Both failures leave the session empty and the form open, so the user retries on the same
        // screen.
        assertFalse(AccountUtils.hasLogined())
        assertFalse(email.isFinishing)

        // The password field still holds 123456 from the unknown-account try, so only the account
        // changes here.
        account.setText("demo@example.com")
        go.performClick()
        // A successful login finishes the e-mail screen with RESULT_OK instead of starting
        // anything.
        until("logged in") { email.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        // The result travels up one screen at a time. The e-mail form answers the register
        // screen's REQUEST_LOGIN, which finishes it, and that in turn answers LoginActivity's
        // REQUEST_REGISTER. hasLogined is only checked once the whole chain has closed.
        returnResult(email, reg, reg.REQUEST_LOGIN)
        assertTrue(reg.isFinishing)
        returnResult(reg, login, login.REQUEST_REGISTER)
        assertTrue(login.isFinishing)
        assertTrue(AccountUtils.hasLogined())
        assertEquals("Demo", AccountMgr.getAccountInfo()!!.nickname)

        // Tapping the tab again and settling lets the Mine tab show the nickname of the account
        // just stored.
        main.findViewById<android.view.View>(R.id.navigation_mine).performClick()
        Jobs.settle(300)
        assertTrue(Jobs.texts(main.window.decorView).contains("Demo"))

        // Settings, log out, confirm.
        main.findViewById<android.view.View>(R.id.mine_setting_img).performClick()
        val settings = open<SettingActivity>(main)
        settings.findViewById<android.view.View>(R.id.quit).performClick()
        Jobs.settle(200)
        // The confirmation is a DialogFragment added under the tag quitDialog. Its Sure button is
        // found by text in the dialog's own window, not the activity's.
        val dialog = settings.supportFragmentManager.findFragmentByTag("quitDialog") as androidx.fragment.app.DialogFragment
        Jobs.withText(dialog.dialog!!.window!!.decorView, settings.getString(R.string.sure))!!.performClick()
        // Logging out is awaited rather than asserted at once. Afterwards the settings screen has
        // closed and the Mine tab no longer shows the nickname.
        until("logged out") { !AccountUtils.hasLogined() }
        assertTrue(settings.isFinishing)
        Jobs.settle(200)
        assertFalse(Jobs.texts(main.window.decorView).contains("Demo"))
    }

    /**
     * Every step of EmailRegActivity uses this one field and one next button. What the text means
     * (address, code or password) depends on the step the screen is on.
     */
    private fun typeAndNext(reg: EmailRegActivity, text: String) {
        reg.findViewById<EditText>(R.id.ed_email_reg).setText(text)
        reg.findViewById<android.view.View>(R.id.fab_email_next).performClick()
    }

    // A new e-mail registers with the code it was sent and is logged in; a known one is refused; a
    // forgotten password is reset by an e-mailed code and the new one logs in.
    @Test
    fun registerWithEmailThenResetThePassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.btn_login_continue).performClick()
        val reg = open<EmailRegActivity>(login)
        typeAndNext(reg, "demo@example.com")
        until("known account") { toast() == reg.getString(R.string.account_already_exists) }
        typeAndNext(reg, "new.user@example.com")
        // mSeptIndex moves to INPUT_VERIFY_CODE once the code is sent, and the code is then read
        // back from the server instead of being typed by hand.
        until("code sent") { reg.mSeptIndex == EmailRegActivity.SEPT_TYPE.INPUT_VERIFY_CODE }
        typeAndNext(reg, server.codeSentTo("new.user@example.com"))
        until("code checked") { reg.mSeptIndex == EmailRegActivity.SEPT_TYPE.INPUT_PASSWD }
        typeAndNext(reg, "secret-1")
        // Registration finishes the screen and, as with login, hands its result to LoginActivity
        // under REQUEST_REGISTER; the new address is then the stored account.
        until("registered") { reg.isFinishing }
        returnResult(reg, login, login.REQUEST_REGISTER)
        assertTrue(login.isFinishing)
        assertEquals("new.user@example.com", AccountMgr.getAccountInfo()!!.acc)

        // Clears the session locally so the forgotten-password path starts logged out. The forget
        // link opens EmailRegActivity again, this time for a reset.
        AccountUtils.clearAccountInfo()
        val email = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        email.findViewById<android.view.View>(R.id.tv_email_login_forget).performClick()
        val reset = open<EmailRegActivity>(email)
        typeAndNext(reset, "new.user@example.com")
        until("code sent") { reset.mSeptIndex == EmailRegActivity.SEPT_TYPE.INPUT_VERIFY_CODE }
        typeAndNext(reset, server.codeSentTo("new.user@example.com"))
        until("code checked") { reset.mSeptIndex == EmailRegActivity.SEPT_TYPE.INPUT_PASSWD }
        // Toasts are cleared just before the last step, so the check after the screen closes reads
        // the reset message and not one left from the code steps.
        freshToasts()
        typeAndNext(reset, "secret-2")
        until("reset") { reset.isFinishing }
        assertEquals(reset.getString(R.string.reset_success), toast())
        // Unlike registration, a reset does not log the user in. The e-mail form still open
        // beneath is reused to log in with the new password.
        assertFalse(AccountUtils.hasLogined())
        email.findViewById<EditText>(R.id.ed_email_login_account).setText("new.user@example.com")
        email.findViewById<EditText>(R.id.ed_email_login_password).setText("secret-2")
        email.findViewById<android.view.View>(R.id.btn_email_login).performClick()
        until("logged in with the new password") { email.isFinishing }
        assertTrue(AccountUtils.hasLogined())
    }

    // Bind a phone number by its SMS code and a new password, log in with them, then find the password by SMS.
    @Test
    fun bindAPhoneThenFindThePasswordBySms() {
        // Binding needs a logged-in user. The BindPhone extra holds the string true and starts
        // ForgetPwdActivity in bind mode.
        Jobs.logIn()
        val bindScreen = Robolectric.buildActivity(ForgetPwdActivity::class.java,
                Intent().putExtra("BindPhone", "true")).setup()
        val bind = bindScreen.get()
        bind.findViewById<EditText>(R.id.ed_forget_pwd_account).setText("13800000000")
        bind.findViewById<android.view.View>(R.id.btn_forget_pwd_next).performClick()
        // septCount becomes 1 once the number is accepted; only then is the code requested.
        until("number checked") { bind.septCount == 1 }
        bind.findViewById<android.view.View>(R.id.btn_forget_get_code).performClick()
        // Here the code is awaited on the server itself, while the recovery flow below waits on
        // the toast the screen shows.
        until("code sent") { server.codeSentTo("13800000000") != null }
        bind.findViewById<EditText>(R.id.ed_forget_pwd_verify_code).setText(server.codeSentTo("13800000000"))
        bind.findViewById<EditText>(R.id.ed_forget_pwd_pwd).setText("bound-1")
        bind.findViewById<android.view.View>(R.id.btn_forget_pwd_next).performClick()
        until("bound") { bind.isFinishing }
        bindScreen.destroy() // its onDestroy stops the code's countdown, which would tick on into later tests
        // The bound number is stored with the account, and the number with the new password now
        // logs in as the same demo user.
        assertEquals("13800000000", AccountMgr.getAccountInfo()!!.phone)
        assertEquals("Demo", Jobs.logIn("13800000000", "bound-1").nickname)

        // Without the BindPhone extra the same screen recovers a password for the number.
        val findScreen = Robolectric.buildActivity(ForgetPwdActivity::class.java).setup()
        val find = findScreen.get()
        find.findViewById<EditText>(R.id.ed_forget_pwd_account).setText("13800000000")
        find.findViewById<android.view.View>(R.id.btn_forget_pwd_next).performClick()
        until("number checked") { find.septCount == 1 }
        find.findViewById<android.view.View>(R.id.btn_forget_get_code).performClick()
        until("code sent") { toast() == find.getString(R.string.register_verify_code_send_success) }
        // A mistyped code (one more than the code sent) is refused with the server's message, and the
        // loading dialog goes away.
        val mistyped = String.format("%06d", (server.codeSentTo("13800000000").toInt() + 1) % 1_000_000)
        find.findViewById<EditText>(R.id.ed_forget_pwd_verify_code).setText(mistyped)
        find.findViewById<EditText>(R.id.ed_forget_pwd_pwd).setText("654321")
        find.findViewById<android.view.View>(R.id.btn_forget_pwd_next).performClick()
        until("wrong code refused") { toast() == "Wrong verification code" }
        // A refused code must not leave the loading dialog up. The password typed stays in place,
        // so only the code is retyped.
        assertFalse(find.loadingDialog.isShowing)
        find.findViewById<EditText>(R.id.ed_forget_pwd_verify_code).setText(server.codeSentTo("13800000000"))
        find.findViewById<android.view.View>(R.id.btn_forget_pwd_next).performClick()
        until("password found") { find.isFinishing }
        // Destroyed for the same countdown reason as the bind screen; the found password then logs
        // in.
        findScreen.destroy()
        assertEquals("Demo", Jobs.logIn("13800000000", "654321").nickname)
    }

    // The login hosts: Google answers no account, Facebook's login is cancelled then fails, Instagram is cancelled.
    // The app shows its cancel or failure message and stays logged out. Rule: an expired session logs out.
    @Test
    fun signInServicesThatAnswerNoAccountLeaveTheUserLoggedOutAndAnExpiredSessionLogsOut() {
        // Each sign-in host is answered by setting the started activity's result. Nothing logs in,
        // so LoginActivity stays open throughout.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.iv_login_google).performClick()
        // The Google request must use REQUEST_GOOGLE. A RESULT_CANCELED answer with no data shows
        // the failure message, not the cancel text the other two hosts show.
        val google = shadowOf(login).nextStartedActivityForResult
        assertEquals(com.jalvetec.smartoon.utils.ThirdLoginUtils.REQUEST_GOOGLE, google.requestCode)
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null)
        Jobs.settle(200)
        assertEquals(login.getString(R.string.login_failure), toast())

        // Robolectric does not create the manifest's providers; Android creates the SDK's init provider at start.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java)
        // Facebook's SDK starts its own activity; it gives back RESULT_CANCELED when left, and when it fails the
        // error result its LoginFragment makes with the SDK's own (internal) factory.
        freshToasts()
        login.findViewById<android.view.View>(R.id.iv_login_fb).performClick()
        val fb = shadowOf(login).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", fb.intent.component!!.className)
        // The request code comes from the SDK's login offset, so the result must be delivered with
        // exactly this code for the SDK's callback to receive it.
        assertEquals(com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), fb.requestCode)
        // Cancelled without data, this reports a cancel shown as the app's cancel text, which is
        // already there when receiveResult returns, with no settle.
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_CANCELED, null)
        assertEquals(login.getString(R.string.cancel), toast())
        freshToasts()
        login.findViewById<android.view.View>(R.id.iv_login_fb).performClick()
        val fbAgain = shadowOf(login).nextStartedActivityForResult
        // The request is read back out of the started intent so the error result refers to the
        // same request the login fragment sent. The error is then delivered with RESULT_OK under
        // the result key the fragment reads.
        val request = fbAgain.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<android.os.Parcelable>("request")!!
        val error = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createErrorResult",
                request.javaClass, String::class.java, String::class.java).apply { isAccessible = true }
                .invoke(null, request, "OAuthException", "No account") as android.os.Parcelable
        shadowOf(login).receiveResult(fbAgain.intent, Activity.RESULT_OK,
                Intent().putExtra("com.facebook.LoginFragment:Result", error))
        assertEquals(login.getString(R.string.login_failure), toast())
        assertFalse(AccountUtils.hasLogined())

        freshToasts()
        login.findViewById<android.view.View>(R.id.iv_login_ins).performClick()
        val ins = shadowOf(login).nextStartedActivityForResult
        // Instagram uses the app's own REQUEST_INS, and its cancel gives the cancel text like
        // Facebook's.
        assertEquals(com.jalvetec.smartoon.utils.ThirdLoginUtils.REQUEST_INS, ins.requestCode)
        shadowOf(login).receiveResult(ins.intent, Activity.RESULT_CANCELED, null)
        assertEquals(login.getString(R.string.cancel), toast())
        assertFalse(login.isFinishing)
        assertFalse(AccountUtils.hasLogined())

        // Logs in, then replaces the saved cookie; a freshly started MainActivity must then end up
        // logged out.
        Jobs.logIn()
        AccountUtils.saveCookie("EGG_SESS=expired")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until("logged out") { !AccountUtils.hasLogined() }
    }
}
