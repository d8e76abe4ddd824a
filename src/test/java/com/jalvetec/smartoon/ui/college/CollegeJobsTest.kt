/*
 * Drives the college screens end to end under Robolectric against a StubServer: a course's detail,
 * its buy screen, an offline workshop page with sign-up and payment, and the my-courses and
 * my-activities lists. Each test builds one activity at a time, takes the Intent the previous
 * screen recorded as started, and builds the next screen from it, so screens are chained by hand.
 * Results go back the same way, through receiveResult on the screen that started the next one.
 * Coins and joined courses are read back from the server through Jobs.get with the session cookie.
 * Helpers open a course detail, capture its buy intent, confirm the coin dialog and climb from a
 * text to its list row.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.widget.dialog.CommonDialog
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.mine.MineActActivity
import com.jalvetec.smartoon.ui.mine.MineCollegeActivity
import com.jalvetec.smartoon.ui.pay.CoinUseDialog
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.utils.IndividuationShareBoard
import com.jalvetec.stubserver.StubServer
import com.meiqia.meiqiasdk.activity.MQConversationActivity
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
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The college feed that lists every course (CollegeFragment, CollegeItemFragment) is hosted by
 * nothing, so a course is opened with the intent that feed builds; my courses and my activities list what the user joined.
 */
@RunWith(RobolectricTestRunner::class)
class CollegeJobsTest {

    /**
     * Set in start before every test and stopped in stop after it; myLessons and the coin checks
     * read server state from it.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        // The server is obtained and the session logged in before any activity is built, since the
        // coin and course reads below send the session cookie.
        server = Jobs.server()
        Jobs.logIn()
    }

    @After
    fun stop() = server.stop()

    /** A free course's intro and chapters, free sign-up, then from my courses: a lesson played, share, customer service. */
    @Test
    fun freeCourseSignUpThenPlayFromMyCourses() {
        // lesson returns the controller rather than the activity, so this first detail can be
        // paused, stopped and destroyed before my courses opens.
        val controller = lesson("l-1")
        val detail = controller.get()
        val shown = Jobs.texts(detail.window.decorView)
        // The whole list of shown texts is the failure message, so a missing intro, directory or
        // lesson title shows what was on screen instead.
        assertTrue(shown.toString(), shown.containsAll(listOf(detail.getString(R.string.lessons_intro), detail.getString(R.string.lessons_directory), "Start", "Open a template")))
        val buy = detail.findViewById<TextView>(R.id.tv_buy)
        // For a free course the bottom button carries the sign-up string instead of a price.
        assertEquals(detail.getString(R.string.lessons_signup), buy.text.toString())
        buy.performClick()
        Jobs.settle(800)
        // Free sign-up shows a LessonsTipsDialog under the tag "signup", and the bottom bar is
        // hidden once the course is joined.
        assertTrue(detail.supportFragmentManager.findFragmentByTag("signup") is LessonsTipsDialog)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.bottom_bar).visibility)
        controller.pause().stop().destroy()

        val mine = Robolectric.buildActivity(MineCollegeActivity::class.java).setup().get()
        Jobs.settle(800)
        // withText gives null when no view shows the text, so the !! fails the test there; itemOf
        // climbs to the row so the click reaches the row's handler rather than the title.
        Jobs.withText(mine.window.decorView, "Your first animation")!!.let { itemOf(it) }.performClick()
        // nextStartedActivity takes the recorded intent off Robolectric's queue, so every call
        // sees a newer start and a second call for the same click gives null.
        val toDetail = shadowOf(mine).nextStartedActivity
        assertEquals(LessonsDetailActivity::class.java.name, toDetail.component!!.className)
        // The detail is rebuilt from the exact intent my courses sent, so it carries the extras
        // that list put in.
        val again = Robolectric.buildActivity(LessonsDetailActivity::class.java, toDetail).setup().get()
        Jobs.settle(800)
        itemOf(Jobs.withText(again.window.decorView, "Open a template")!!).performClick()
        Jobs.settle(800)
        // A studyCount of 1 on the course's intro shows that opening the lesson was reported to
        // the server once.
        assertEquals(1, Jobs.get(server, "lessonCollege/lessons/introdution/l-1").asJsonObject["studyCount"].asInt)

        // Share and consult only start other activities; the share board and the customer-service
        // conversation are checked by class name.
        again.findViewById<View>(R.id.iv_share).performClick()
        assertEquals(IndividuationShareBoard::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        again.findViewById<View>(R.id.tv_consult).performClick()
        assertEquals(MQConversationActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /** Buying a course, and its rule: a course is bought with coins and shows in my courses; with too few coins the buy goes to recharge and buys nothing. */
    @Test
    fun buyCourseWithCoinsOrGoToRecharge() {
        // l-4 is a course the account cannot afford; its buy screen is built from the intent the
        // detail's buy button sent.
        val short = Robolectric.buildActivity(LessonsBuyActivity::class.java, buyIntent(lesson("l-4").get())).setup().get()
        Jobs.settle(800)
        // Choosing the coin option decides the bottom button's label: the go-recharge string when
        // coins are short, the pay string otherwise.
        short.findViewById<View>(R.id.cl_buy_buy_coin).performClick()
        val shortButton = short.findViewById<TextView>(R.id.tv_lessons_buy)
        assertEquals(short.getString(R.string.go_recharge_title), shortButton.text.toString())
        shortButton.performClick()
        assertEquals(RechargeActivity::class.java.name, shadowOf(short).nextStartedActivity.component!!.className)
        // The balance stays at 10 and my courses stays empty, so going to recharge bought nothing.
        assertEquals(10, Jobs.get(server, "session/coin", AccountUtils.getCookieString()).asJsonObject["coin"].asInt)
        assertEquals(0, myLessons().size())

        val detail = lesson("l-3").get()
        val toBuy = buyIntent(detail)
        val buy = Robolectric.buildActivity(LessonsBuyActivity::class.java, toBuy).setup().get()
        Jobs.settle(800)
        buy.findViewById<View>(R.id.cl_buy_buy_coin).performClick()
        val button = buy.findViewById<TextView>(R.id.tv_lessons_buy)
        assertEquals(buy.getString(R.string.pay_title), button.text.toString())
        button.performClick()
        // Paying shows a CoinUseDialog, which must be confirmed before the purchase is sent.
        coinOk(buy)
        Jobs.settle(800)
        assertTrue(buy.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
        // 10 coins before and 7 after: l-3 cost 3 coins, and it is now the only course in my
        // courses.
        assertEquals(7, Jobs.get(server, "session/coin", AccountUtils.getCookieString()).asJsonObject["coin"].asInt)
        assertEquals(listOf("l-3"), myLessons().map { it.asJsonObject["id"].asString })
        // The buy screen was built apart from the detail, so its result is handed over by hand; on
        // RESULT_OK the detail hides its bottom bar.
        shadowOf(detail).receiveResult(toBuy, Activity.RESULT_OK, null)
        Jobs.settle(800)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.bottom_bar).visibility)
    }

    /** An offline workshop's page, sign-up with an SMS code, paid with coins; it then shows in my activities. */
    @Test
    fun offlineActivitySignUpAndPay() {
        // The workshop is fetched straight from the API with blockingFirst, so the page receives
        // the same model under "data" that a list would pass.
        val workshop = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.LessonCollegeApi::class.java).getLessonsIntroduction2("l-2").blockingFirst()
        val page = Robolectric.buildActivity(OfflineWebActivity::class.java, Intent().putExtras(bundleOf("web_title" to "Workshop",
                "web_url" to UrlHelper.getOfflineActivityUrl(workshop.id), "data" to workshop))).setup().get()
        page.findViewById<View>(R.id.other_layout_tv_consult).performClick()
        assertEquals(MQConversationActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        val signButton = page.findViewById<TextView>(R.id.other_layout_tv_sign_up)
        // The label before signing up is kept so the end of the test can check that it changed
        // once the sign-up result came back.
        val notSignedUp = signButton.text.toString()
        signButton.performClick()
        val toSignUp = shadowOf(page).nextStartedActivity
        assertEquals(ActivitiesSignUpActivity::class.java.name, toSignUp.component!!.className)

        val signUp = Robolectric.buildActivity(ActivitiesSignUpActivity::class.java, toSignUp).setup().get()
        signUp.findViewById<EditText>(R.id.ed_name).setText("Demo")
        signUp.findViewById<EditText>(R.id.ed_phone).setText("13800000000")
        // Asks the server to send a code to the typed phone; codeSentTo reads it back after the
        // settle.
        signUp.findViewById<View>(R.id.tv_get_code).performClick()
        Jobs.settle(500)
        // A wrong code is one more than the code sent, kept to six digits: 123456 gives 123457,
        // and 999999 wraps to 000000.
        signUp.findViewById<EditText>(R.id.ed_code).setText(String.format("%06d", (server.codeSentTo("13800000000")!!.toInt() + 1) % 1000000))
        signUp.findViewById<View>(R.id.tv_apply).performClick()
        Jobs.settle(500)
        // With the wrong code, apply starts no screen.
        assertEquals(null, shadowOf(signUp).nextStartedActivity)
        // With the code as sent, apply leads on to paying for the workshop.
        signUp.findViewById<EditText>(R.id.ed_code).setText(server.codeSentTo("13800000000"))
        signUp.findViewById<View>(R.id.tv_apply).performClick()
        Jobs.settle(500)
        val toBuy = shadowOf(signUp).nextStartedActivity
        assertEquals(ActivitiesBuyActivity::class.java.name, toBuy.component!!.className)

        val buy = Robolectric.buildActivity(ActivitiesBuyActivity::class.java, toBuy).setup().get()
        Jobs.settle(800)
        // The coin option is chosen before the buy button, and the coin dialog then confirms it.
        buy.findViewById<View>(R.id.cl_buy_buy_coin).performClick()
        buy.findViewById<View>(R.id.tv_activity_buy).performClick()
        coinOk(buy)
        // The success CommonDialog is the newest one added; its positive button ends the buy
        // screen with RESULT_OK.
        Jobs.settle(800)
        (buy.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().last().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Jobs.settle(200)
        assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
        // The workshop takes the whole balance.
        assertEquals(0, Jobs.get(server, "session/coin", AccountUtils.getCookieString()).asJsonObject["coin"].asInt)
        // Results travel back by hand, payment to sign-up and sign-up to the page; sign-up
        // finishes on OK, and the page's button label then changes.
        shadowOf(signUp).receiveResult(toBuy, Activity.RESULT_OK, null)
        assertTrue(signUp.isFinishing)
        shadowOf(page).receiveResult(toSignUp, Activity.RESULT_OK, null)
        assertFalse(notSignedUp == signButton.text.toString())

        val mine = Robolectric.buildActivity(MineActActivity::class.java).setup().get()
        Jobs.settle(800)
        // The paid workshop now shows among my activities.
        assertTrue(Jobs.withText(mine.window.decorView, "Workshop: storyboards") != null)
    }

    /**
     * Opens a course detail from its id the way the course feed's intent does, and returns the
     * controller so callers can tear it down.
     */
    private fun lesson(id: String): ActivityController<LessonsDetailActivity> {
        val detail = Robolectric.buildActivity(LessonsDetailActivity::class.java,
                Intent().putExtras(bundleOf(LessonsDetailActivity.DATA_KEY to id))).setup()
        // The first frame is drawn before the network answers, as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Gives the detail's requests time to answer before the caller reads the screen.
        Jobs.settle(1000)
        return detail
    }

    /**
     * Clicks the detail's buy button and returns the intent it started, after checking that it
     * targets LessonsBuyActivity.
     */
    private fun buyIntent(detail: LessonsDetailActivity): Intent {
        detail.findViewById<View>(R.id.tv_buy).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(LessonsBuyActivity::class.java.name, intent.component!!.className)
        return intent
    }

    /**
     * Waits briefly so the coin dialog is showing before it is looked up.
     */
    private fun coinOk(activity: FragmentActivity) {
        Jobs.settle(100)
        // last() takes the newest CoinUseDialog and throws when none is showing; its tv_ok
        // confirms paying with coins.
        activity.supportFragmentManager.fragments.filterIsInstance<CoinUseDialog>().last().requireView().findViewById<View>(R.id.tv_ok).performClick()
    }

    /**
     * Page 0 of my courses, read with the session cookie; the tests expect it either empty or
     * holding just the bought course.
     */
    private fun myLessons() = Jobs.get(server, "lessonCollege/lessons/myCollege/0", AccountUtils.getCookieString()).asJsonArray

    /**
     * Climbs parents until it reaches the direct child of a RecyclerView, the row that carries the
     * click handler; for a view outside any list the cast fails once a parent is not a View.
     */
    private fun itemOf(text: View): View {
        var view = text
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }
}
