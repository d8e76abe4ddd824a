/*
 * Robolectric tests of the VIP centre, PurchaseVIPActivity and the VIP gates, run against a
 * StubServer. Before each test the server starts and the active network is given internet, so web
 * pages can open. Tests confirm a purchase's effect by reading the account's levelType and coin
 * balance from the server with the login cookie. Where the screen cannot reach the server (no Play
 * store here), they drive PurchasePresenter directly on the same activity. dialogs lists the
 * DialogFragments currently showing, so failure, success, confirmation and tips dialogs can be
 * found. Each gate in gatedFeatures goes through doActionWithVip: a closed gate adds a
 * VipTipsDialog, and an open one runs the ok callback.
 */
package com.jalvetec.smartoon.ui.vip

import android.app.Activity
import android.content.Intent
import android.view.View
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.vip.PurchasePresenter
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.ui.mine.MineTests
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.pay.CoinUseDialog
import com.jalvetec.smartoon.ui.pay.RechargeActivity
import com.jalvetec.smartoon.ui.pay.WalletHistoryActivity
import com.jalvetec.smartoon.ui.template.TemplateDetailActivity
import com.jalvetec.smartoon.ui.web.WebActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** VIP centre, buying VIP with Google Play or coins, and the VIP gates. */
@RunWith(RobolectricTestRunner::class)
class VipJobsTest {

    /**
     * Started in startServer and stopped in stopServer, so coin balances and VIP levels start from
     * the server's initial data in each test.
     */
    private lateinit var server: StubServer

    /** Every feature name the app's gates pass to doActionWithVip (music, transitions, material, share, template). */
    private val gatedFeatures = listOf(VIPMgr.FEATURE.FEATURE_MUSCI, VIPMgr.FEATURE.FEATURE_TRANSFER_ANIM,
            VIPMgr.FEATURE.FEATURE_MATERIAL, VIPMgr.FEATURE.FEATURE_SHARE, VIPMgr.FEATURE.FEATURE_TEMPLATE)

    @Before
    fun startServer() {
        server = Jobs.server()
        // The web pages (terms, privacy) open only on a network with internet.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets the capability on the application-wide ConnectivityManager, so every activity built
        // in these tests sees an online network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    @After
    fun stopServer() = server.stop()

    /** The VIP centre and buying VIP (Google Play, terms, privacy): no store here, so a Play purchase ends unpaid. */
    @Test
    fun vipCentreFromMineTabAndPlayPurchaseEndsUnpaid() {
        Jobs.logIn()
        // Position 0 of the Mine tab's service grid leads to the VIP centre; the cast throws if it
        // does not.
        val center = openFromMineTab(0) as VIPCenterActivity
        assertTrue(Jobs.texts(center.window.decorView).containsAll(listOf("Demo", "Not a member", "Join now")))
        // Restoring unfinished Play purchases needs Play services, which this host lacks: nothing is offered.
        assertTrue(dialogs(center).isEmpty())

        // The started intent is used to build the purchase screen, just as the centre would open
        // it.
        center.findViewById<View>(R.id.btn_vip_center_purchase).performClick()
        val toPurchase = shadowOf(center).nextStartedActivity
        val purchase = Robolectric.buildActivity(PurchaseVIPActivity::class.java, toPurchase).setup().get()
        Jobs.settle(1000)
        // Only the one-off levels are offered: the yearly one, at its price and its former price.
        val shown = Jobs.texts(purchase.window.decorView)
        assertTrue("$shown", shown.containsAll(listOf("12 months", "$ 39.99", "$ 83.88", "Pay 39.99 USD")))
        assertFalse(shown.contains("1 month"))

        // Paying through the screen stops at the Play Services check and shows only a toast.
        purchase.findViewById<View>(R.id.btn_vip_pruchase_pay_now).performClick()
        Jobs.settle(300)
        assertEquals("Google Play Services are not available", ShadowToast.getTextOfLatestToast())
        // The order the presenter asks for stays unpaid: the billing client finds no store, the failure dialog shows.
        val presenter = PurchasePresenter(purchase, purchase)
        presenter.googlePay("vip_year", "vip-year")
        Jobs.settle(1000)
        val failure = dialogs(purchase).filterIsInstance<PayFailureDialog>().single()
        // endsWith because the dialog text puts other words before the error constant.
        assertTrue(Jobs.texts(failure.requireView()).any { it.endsWith(ValueOf.Pay.PAY_ERR_GOOGLE_INIT_FAILURE) })
        var paid: Boolean? = null
        // The callback receives whether the order is paid; false shows the failed purchase left it
        // unpaid.
        presenter.refreshOrderStatus { paid = it }
        Jobs.settle(500)
        assertEquals(false, paid)
        // levelType stays 0 and the balance stays 10 coins: nothing was granted or charged.
        assertEquals(0, Jobs.get(server, "user/info", AccountUtils.getCookieString()).asJsonObject["levelType"].asInt)
        assertEquals(10, coins())

        // Each webUrl call consumes one started activity and checks that it is WebActivity, so
        // terms and privacy are each checked on their own start.
        purchase.findViewById<View>(R.id.tv_vip_eual).performClick()
        assertEquals("file:///android_asset/TermsOfUse.html", webUrl(purchase))
        purchase.findViewById<View>(R.id.tv_vip_policy).performClick()
        assertEquals("file:///android_asset/PrivacyPolicy.html", webUrl(purchase))
    }

    /** Buying VIP with coins short of the price; the gates without VIP: every gate stays closed. */
    @Test
    fun coinsShortOfThePriceFailWithoutChangeAndGatesStayClosed() {
        Jobs.logIn()
        val purchase = Robolectric.buildActivity(PurchaseVIPActivity::class.java).setup().get()
        Jobs.settle(800)
        // Choosing the coin row with 10 coins, below the 39.99 price, turns the pay button into a
        // top-up button that opens RechargeActivity.
        purchase.findViewById<View>(R.id.cl_buy_buy_coin).performClick()
        Jobs.settle(500)
        assertEquals("Not enough coins: top up", purchase.findViewById<TextView>(R.id.btn_vip_pruchase_pay_now).text.toString())
        purchase.findViewById<View>(R.id.btn_vip_pruchase_pay_now).performClick()
        assertEquals(RechargeActivity::class.java.name, shadowOf(purchase).nextStartedActivity.component!!.className)
        // Asked all the same, the server refuses and the balance stays.
        PurchasePresenter(purchase, purchase).coinPay("vip-year", "12")
        Jobs.settle(500)
        val failure = dialogs(purchase).filterIsInstance<PayFailureDialog>().single()
        assertTrue(Jobs.texts(failure.requireView()).any { it.endsWith(ValueOf.Pay.PAY_ERR_PAY_FAILURE) })
        assertEquals(10, coins())
        assertEquals(0, Jobs.get(server, "user/info", AccountUtils.getCookieString()).asJsonObject["levelType"].asInt)

        // The paid template's gate on its detail screen offers VIP instead of opening it.
        val detail = templateDetail("t-v2")
        detail.findViewById<View>(R.id.tv_vip).performClick()
        Jobs.settle(300)
        val tips = dialogs(detail).filterIsInstance<VipTipsDialog>().single()
        assertTrue(Jobs.texts(tips.requireView()).contains("This is for members. Become a member?"))
        assertNull(shadowOf(detail).nextStartedActivity)
        // OK in the tips dialog leads to buying VIP.
        tips.requireView().findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(PurchaseVIPActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        // Every other gate: the tips dialog, not the action.
        val opened = mutableListOf<String>()
        for (feature in gatedFeatures) {
            // The ok callback records a feature only if its gate opens.
            doActionWithVip(feature, 1, detail.supportFragmentManager, feature, "test", ok = { opened += feature })
        }
        Jobs.settle(300)
        assertEquals(emptyList<String>(), opened)
        // Each of the 5 gates adds its own VipTipsDialog, on top of the one from tv_vip, so 6 are
        // showing.
        assertEquals(gatedFeatures.size + 1, dialogs(detail).filterIsInstance<VipTipsDialog>().size)
    }

    /** Buying VIP with coins, the status and expiry, the gates (open; the watermark gate is ExportJobsTest's) and the purchase history. */
    @Test
    fun coinPurchaseMakesVipWithTheServersExpiryAndOpensTheGates() {
        // An account with 100 coins, enough for the yearly level.
        Jobs.logIn("coins@example.com")
        val center = Robolectric.buildActivity(VIPCenterActivity::class.java).setup().get()
        Jobs.settle(500)
        center.findViewById<View>(R.id.btn_vip_center_purchase).performClick()
        val toPurchase = shadowOf(center).nextStartedActivity
        val purchase = Robolectric.buildActivity(PurchaseVIPActivity::class.java, toPurchase).setup().get()
        Jobs.settle(800)
        // The coin row is hidden on this screen (only Google Pay is shown); choosing it is the one way to coins.
        purchase.findViewById<View>(R.id.cl_buy_buy_coin).performClick()
        Jobs.settle(500)
        assertEquals("Balance: 100.0 coins", purchase.findViewById<TextView>(R.id.tv_pay_coin_balance).text.toString())
        purchase.findViewById<View>(R.id.btn_vip_pruchase_pay_now).performClick()
        Jobs.settle(200)
        val confirm = dialogs(purchase).filterIsInstance<CoinUseDialog>().single()
        assertTrue(Jobs.texts(confirm.requireView()).contains("This uses 39.99 coins. Go on?"))
        // Confirming the 39.99-coin dialog places the coin order.
        confirm.requireView().findViewById<View>(R.id.tv_ok).performClick()
        Jobs.settle(1000)
        assertNotNull(dialogs(purchase).filterIsInstance<PaySuccessDialog>().singleOrNull())
        // The purchase screen finishes with RESULT_OK, which is later fed back to the centre.
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).resultCode)
        // The purchase renews the session (PurchasePresenter.refreshUserSession): the old cookie is void until the new one is kept.
        MineTests.until("session renewed") { Jobs.get(server, "session/coin", AccountUtils.getCookieString()).isJsonObject }
        // 100 coins less the 40 recorded in the history (39.99 shown) leaves 60.
        assertEquals(60, coins())

        val user = Jobs.get(server, "user/info", AccountUtils.getCookieString()).asJsonObject
        // levelType goes from 0 before the purchase to 2 after it.
        assertEquals(2, user["levelType"].asInt)
        // appEndDay is in seconds and DateTools.formatTimeLimit takes milliseconds, hence ×1000.
        // The expected label uses the same string resource with an empty second argument.
        val expiry = center.getString(R.string.vip_expire_title, DateTools.formatTimeLimit(user["appEndDay"].asLong * 1000), "")
        assertTrue(Jobs.texts(purchase.window.decorView).contains(expiry))
        // Feeding the result to the centre makes it refresh its status and button text.
        shadowOf(center).receiveResult(toPurchase, Activity.RESULT_OK, null)
        assertEquals(expiry, center.findViewById<TextView>(R.id.tv_vip_center_status).text.toString())
        assertEquals("Renew", center.findViewById<TextView>(R.id.btn_vip_center_purchase).text.toString())

        // viewType 0 opens the purchase history.
        val bought = Robolectric.buildActivity(WalletHistoryActivity::class.java,
                Intent().putExtra("viewType", 0)).setup().get()
        Jobs.settle(500)
        assertTrue(Jobs.texts(bought.window.decorView).containsAll(listOf("Bought: Yearly", "-40")))

        val detail = templateDetail("t-v2")
        detail.findViewById<View>(R.id.tv_vip).performClick()
        // With VIP the gate opens, so tv_vip loads the template and starts the editor.
        Jobs.settle(2000)
        assertEquals(CreativeActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        val opened = mutableListOf<String>()
        for (feature in gatedFeatures) {
            doActionWithVip(feature, 1, detail.supportFragmentManager, feature, "test", ok = { opened += feature })
        }
        // Every gate ran its ok callback, in list order, with no settle needed.
        assertEquals(gatedFeatures, opened)
    }

    /**
     * Needs the current cookie; after a session renewal the old cookie no longer works (see
     * above).
     */
    private fun coins() = Jobs.get(server, "session/coin", AccountUtils.getCookieString()).asJsonObject["coin"].asInt

    /** MainActivity's Mine tab, then the item of its service grid at this position, then the activity it starts. */
    private fun openFromMineTab(position: Int): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Jobs.settle(500)
        main.findViewById<View>(R.id.navigation_mine).performClick()
        Jobs.settle(500)
        // getChildAt counts laid-out children, so position means the position on screen in the
        // grid as first shown.
        main.findViewById<RecyclerView>(R.id.mine_invite_ry).getChildAt(position).performClick()
        val started = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, started).setup().get().also { Jobs.settle(800) }
    }

    /**
     * Unlike a grid, this passes only the "id" extra.
     */
    private fun templateDetail(id: String): TemplateDetailActivity =
            Robolectric.buildActivity(TemplateDetailActivity::class.java, Intent().putExtra("id", id)).setup().get()
                    .also { Jobs.settle(800) }

    /**
     * Keeps only dialogs still showing, so dismissed ones are not counted.
     */
    private fun dialogs(activity: FragmentActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.dialog?.isShowing == true }

    /**
     * Consumes the next started activity, so each call checks a new start.
     */
    private fun webUrl(activity: Activity): String? {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        return started.getStringExtra("web_url")
    }
}
