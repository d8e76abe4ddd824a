/*
 * Drives the wallet screens end to end against a stub server that is started before each test and
 * stopped after it. Each test logs in, builds an activity and lets it settle, then builds the next
 * screen from the intent the current one started. Screens are chained through these recorded start
 * intents rather than through real navigation. The balances and histories checked here are the
 * server's, so they hold only while the stub server's data stays the same.
 */
package com.jalvetec.smartoon.ui.pay

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.mine.MineWalletActivity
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

/** The wallet and recharging coins. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {

    /**
     * Assigned in startServer before every test, so each test begins from the stub server's
     * starting data, such as a balance of 10 coins.
     */
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = Jobs.server()
    }

    @After
    fun stopServer() = server.stop()

    /** From the Mine tab, the server's balance, the recharge and purchase histories, the way to recharge. */
    @Test
    fun walletShowsTheBalanceAndHistories() {
        Jobs.logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Settling before the tab click lets the main screen's first loads finish, and the second
        // pause lets the Mine tab fill its list before row 1 is clicked.
        Jobs.settle(500)
        main.findViewById<View>(R.id.navigation_mine).performClick()
        Jobs.settle(500)
        // Row 1 of the Mine list leads to the wallet, and the next started intent is used to build
        // MineWalletActivity.
        main.findViewById<RecyclerView>(R.id.mine_invite_ry).getChildAt(1).performClick()
        val wallet = Robolectric.buildActivity(MineWalletActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Jobs.settle(500)
        // "10" must match the balance that rechargeChoosesAnAmount reads back from the server's
        // coin query.
        assertEquals("10", wallet.findViewById<TextView>(R.id.tv_mine_wallet_balance).text.toString())

        wallet.findViewById<View>(R.id.cl_mine_wallet_recharge_history).performClick()
        // Both histories open the same activity, and which list it shows comes from the intent the
        // wallet built, so each one is rebuilt from its own start intent.
        val recharges = Robolectric.buildActivity(WalletHistoryActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        Jobs.settle(500)
        val row = recharges.findViewById<RecyclerView>(R.id.rv_history).getChildAt(0)
        assertTrue(Jobs.texts(row).containsAll(listOf("Topped up: 10 coins", "¥0.99")))
        // Tapping a row expands its details panel in place and starts nothing.
        row.performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.cl_wallet_history_details).visibility)

        wallet.findViewById<View>(R.id.cl_mine_wallet_buy_history).performClick()
        val bought = Robolectric.buildActivity(WalletHistoryActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        Jobs.settle(500)
        assertEquals("Purchases", bought.findViewById<TextView>(R.id.tv_topbar_title).text.toString())
        // No purchases exist, so the list has no rows and the state layout is shown in its place.
        assertEquals(0, bought.findViewById<RecyclerView>(R.id.rv_history).childCount)
        assertEquals(View.VISIBLE, bought.findViewById<View>(R.id.state_layout).visibility)

        wallet.findViewById<View>(R.id.ff_mine_wallet_recharge).performClick()
        assertEquals(RechargeActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)
    }

    /** The server's coin packages, choosing one; paying starts no payment in this code. */
    @Test
    fun rechargeChoosesAnAmount() {
        Jobs.logIn()
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java).setup().get()
        Jobs.settle(500)
        val tiles = recharge.findViewById<RecyclerView>(R.id.rv_recharge_list)
        // Tiles keep the server's order, and the first is selected on open, which is why the
        // button already reads 0.99 before any tap.
        assertEquals(listOf("10 coins", "60 coins"), Jobs.texts(tiles))
        val pay = recharge.findViewById<TextView>(R.id.ff_pay_now)
        assertTrue(pay.isEnabled)
        assertEquals("Pay 0.99", pay.text.toString())
        // Tapping the second tile moves the selection so that only index 1 is marked, and the
        // price on the button follows to 4.99.
        tiles.getChildAt(1).performClick()
        assertTrue(pay.text.toString().contains("4.99"))
        assertTrue(recharge.mPriceList[1].isSelect)
        assertFalse(recharge.mPriceList[0].isSelect)
        pay.performClick()
        Jobs.settle(300)
        // Paying starts no screen, and the server's balance stays at 10, so no coins were added.
        assertNull(shadowOf(recharge).nextStartedActivity)
        assertEquals(10, Jobs.get(server, "session/coin", AccountUtils.getCookieString()).asJsonObject["coin"].asInt)
    }
}
