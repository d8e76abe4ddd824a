/*
 * Robolectric tests of MainActivity's template tab and the screens around it, each run against its
 * own StubServer. main() launches MainActivity with an explicit component and optional routing
 * extras, then settles so the tab's categories have loaded. page finds the tab fragment by its
 * tag. grid then picks the list fragment whose "id" argument equals the hotCategory entry at the
 * pager's current index, tying the grid to the visible tab rather than to fragment order. titles
 * reads the adapter's datas, where an empty title is the footer row. The tests cover paging, the
 * blank-project flow, the competition guide, the classify list, the shelves and banner routing.
 */
package com.jalvetec.smartoon.ui.template

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.business.data.BannerTypeData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.Editor
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.web.WebActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The template tab: categories and paged grids, a blank project, the competition guide, link routing. */
@RunWith(RobolectricTestRunner::class)
class TemplateJobsTest {

    /**
     * Started in start and stopped in stop, so each test sees the server's initial data.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
    }

    @After
    fun stop() = server.stop()

    private fun main(intent: Intent = Intent()): MainActivity {
        // Gives the intent an explicit component in the app's package, as a real launch would,
        // while keeping any extras the caller put in.
        intent.setClassName("com.jalvetec.smartoon", MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The categories and first grid load after setup; callers read them right away, so the
        // settle happens here.
        Jobs.settle(1500)
        return main
    }

    private fun page(main: MainActivity): NewTemplatePageFragment =
            main.supportFragmentManager.findFragmentByTag("templatePageFragment") as NewTemplatePageFragment

    /** The grid of the category tab now showing. */
    private fun grid(main: MainActivity): RecyclerView {
        // pager.currentItem indexes the server's hotCategory array, so tab order must match the
        // server's order for the lookup to find the right fragment.
        val pager = page(main).view!!.findViewById<ViewPager>(R.id.viewPager)
        // first throws if no child fragment carries the category id, which makes a missing grid
        // fail loudly instead of reading the wrong list.
        val shown = page(main).childFragmentManager.fragments.filterIsInstance<NewTemplateListFragment>()
                .first { it.arguments!!.getInt("id") == Jobs.get(server, "home/hotCategory").asJsonArray[pager.currentItem].asJsonObject["id"].asInt }
        return shown.view!!.findViewById(R.id.recyclerView)
    }

    /**
     * Counts rows from the adapter, not from laid-out views, so rows off screen are included; a
     * footer row shows up with an empty title.
     */
    private fun titles(grid: RecyclerView) = (0 until grid.adapter!!.itemCount).map {
        (grid.adapter as NewTemplatelListAdapter).datas[it].title
    }


    // The category tabs and each tab's grid; a template opens its detail. Rule: paging stops at the last page.
    @Test
    fun categoryTabsShowTheirPagedTemplates() {
        val main = main()
        val tabs = Jobs.get(server, "home/hotCategory").asJsonArray.map { it.asJsonObject["name"].asString }
        // Jobs.texts gathers the visible texts under the decor view; every category name from the
        // server must appear among them.
        assertTrue(Jobs.texts(main.window.decorView).containsAll(tabs))
        // Two templates plus the footer row with an empty title: a single page, already the last.
        assertEquals(listOf("Blue Morning", "Pink Story", ""), titles(grid(main)))

        // withText returns the view showing that text; the !! makes a missing tab fail right here.
        Jobs.withText(page(main).view!!, "Business")!!.performClick()
        Jobs.settle(1000)
        assertEquals(listOf("Green Pitch", "Purple Party", ""), titles(grid(main)))
        val business = grid(main)
        // Position 1 is "Purple Party", whose detail id is "t-v2", as the check below confirms.
        business.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(TemplateDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("t-v2", detail.getStringExtra("id"))

        Jobs.withText(page(main).view!!, "Holiday")!!.performClick()
        Jobs.settle(1000)
        val holiday = grid(main)
        // The first page holds 20 templates and no footer, since more pages remain.
        assertEquals((1..20).map { "Holiday %02d".format(it) }, titles(holiday))
        Jobs.pullUp(holiday)
        // The pull-up loads the last page: 2 more templates (22 in all) plus the footer, giving 23
        // rows.
        assertEquals((1..22).map { "Holiday %02d".format(it) } + listOf(""), titles(holiday))
        Jobs.pullUp(holiday)
        // A further pull-up at the last page adds nothing, so the count stays 23.
        assertEquals(23, holiday.adapter!!.itemCount)
        // findViewHolderForAdapterPosition returns only laid-out rows, so the footer at position
        // 22 must be scrolled into view and settled first.
        holiday.scrollToPosition(22)
        Jobs.settle(200)
        assertEquals("No more templates", (holiday.findViewHolderForAdapterPosition(22)!!.itemView as TextView).text.toString())
    }

    // The create button asks orientation, then style; logged out it goes to login first, then the editor
    // opens on the new project.
    @Test
    fun blankProjectAsksOrientationThenStyleAndLogin() {
        val main = main()
        main.findViewById<View>(R.id.navigation_create).performClick()
        // The orientation choice appears as a popup window, read from the application's shadow.
        val direction = shadowOf(main.application).latestPopupWindow
        Jobs.withText(direction.contentView, ValueOf.TemplateOptimized.vertical)!!.performClick()
        Jobs.settle(800)
        val style = shadowOf(main.application).latestPopupWindow
        // Picking an orientation closes its popup before the style popup is shown.
        assertFalse(direction.isShowing)
        Jobs.withText(style.contentView, "Flat")!!.performClick()
        // Logged out, picking a style starts LoginActivity for a result rather than the editor.
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)

        Jobs.logIn()
        // The login result resumes the flow and starts CreativeActivity straight away, with no
        // settle needed.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        val toEditor = shadowOf(main).nextStartedActivity
        assertEquals(CreativeActivity::class.java.name, toEditor.component!!.className)
        // The chosen style and orientation are carried in the static SceneEntitySetMgr rather than
        // in the intent checked above.
        assertEquals(2, SceneEntitySetMgr.styleId)
        assertEquals(ValueOf.TemplateOptimized.vertical, SceneEntitySetMgr.mTemplateModel.optimized)
        // The new project opens on one empty scene.
        val editor = Editor.open(toEditor)
        // spriteIds gives one list per scene: a single empty list means one scene with no sprites.
        assertEquals(listOf(emptyList<String>()), Editor.spriteIds())
        assertTrue(Jobs.texts(editor.window.decorView).contains("Scene 1"))
        Editor.closeAll()
    }

    // The competition's "add" entry (gotoMainActivityTabNoNewTask(context, 1, 1542)) opens the template tab with
    // its walkthrough; that entry shows only beside the user's own videos.
    @Test
    fun competitionGuideShowsOverTheTemplateTab() {
        // The two extras pick the template tab and the guide to show over it when MainActivity
        // launches.
        val intent = Intent().putExtra(MainActivity.KEY_TAB_INDEX, ValueOf.Main.TAB_INDEX_TEMPLATE)
                .putExtra(MainActivity.KEY_GUIDE_TYPE, ValueOf.CloseFlag.GO_TEMPLATE_SHOW_GUIDE)
        val main = main(intent)
        assertNotNull(Jobs.withText(main.window.decorView, "Choose a template here to make a work for the competition."))
    }

    // One category's list with a sub-tab per category, opened on the asked one.
    @Test
    fun classifyListOpensOnItsCategory() {
        // Category 102 is the second in the sub-tab list (Daily, Business, Holiday), so the pager
        // must open at index 1.
        val activity = Robolectric.buildActivity(TemplateClassifyListActivity::class.java,
                Intent().putExtra("id", 102)).setup().get()
        Jobs.settle(1500)
        val shown = Jobs.texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Daily", "Business", "Holiday", "Green Pitch", "Purple Party")))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    // The template shelves (one per category) with the user's favourites as the last shelf, its "more" opens
    // the liked templates. The shelves' host (HorizontalTemplateListFragment) is placed by nothing in the app.
    @Test
    fun shelvesAndLikedTemplates() {
        Jobs.logIn()
        // Favourites "t-h2" straight through the API before the shelves load; blockingFirst waits
        // for the server, so the first load already includes it.
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CreativeApi::class.java).favoritesMaterial(8, "t-h2").blockingFirst()
        // A bare FragmentActivity hosts the fragment, since no app screen places it.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, HorizontalTemplateListFragment()).commitNow()
        Jobs.settle(1500)
        val shelves = Jobs.texts(host.window.decorView)
        assertTrue(shelves.toString(), shelves.containsAll(listOf("Daily", "Blue Morning", "Business", "Green Pitch", "Holiday")))
        val list = host.findViewById<RecyclerView>(R.id.recyclerView)
        // The three category shelves take positions 0 to 2, so the favourites shelf is at 3. It
        // must be scrolled in and laid out before its holder can be read.
        list.scrollToPosition(3)
        Jobs.settle(300)
        // The cast fails if row 3 is not a TemplatesViewHolder, that is, if the favourites shelf
        // is missing.
        val liked = list.findViewHolderForAdapterPosition(3) as VerticalTemplateListAdapter.TemplatesViewHolder
        assertEquals("My favourites", liked.title.text.toString())
        assertEquals(listOf("t-h2"), liked.data.map { it.id })
        liked.more.performClick()
        val toLiked = shadowOf(host).nextStartedActivity
        assertEquals(LikeTemplateListAcitity::class.java.name, toLiked.component!!.className)
        // The liked page is built from the very intent "more" started.
        val likedPage = Robolectric.buildActivity(LikeTemplateListAcitity::class.java, toLiked).setup().get()
        Jobs.settle(1200)
        assertNotNull(Jobs.withText(likedPage.window.decorView, "Green Pitch"))
        // The page lists the favourited template but not one that was never favourited.
        assertTrue(!Jobs.texts(likedPage.window.decorView).contains("Blue Morning"))
    }

    // The template shelves, reloaded (a pull-to-refresh, or the refresh deferred until the shelves show): each shelf is listed once.
    @Test
    fun shelvesReloadedAreListedOnce() {
        // The controller is kept so the host can be torn down at the end.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val shelves = HorizontalTemplateListFragment()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, shelves).commitNow()
        Jobs.settle(1500)
        val list = host.get().findViewById<RecyclerView>(R.id.recyclerView)
        // Row count after the first load; the reload must not change it.
        val count = list.adapter!!.itemCount
        assertTrue(count > 0)
        // request reloads the shelves. If it appended rather than replaced, the count below would
        // grow and "Daily" would appear twice.
        shelves.request()
        Jobs.settle(1500)
        assertEquals(count, list.adapter!!.itemCount)
        assertEquals(1, Jobs.texts(host.get().window.decorView).count { it == "Daily" })
        // Drives the host through pause, stop and destroy in order.
        host.pause().stop().destroy()
    }

    // Banner and config links: a template preview opens the detail, "more" moves the tab, H5 opens the web page.
    @Test
    fun bannerLinksRouteToTheirPages() {
        // The banner data sits in GO_MAIN_EXTRA, so MainActivity routes at launch and starts the
        // detail for "t-h1" without any tap.
        val preview = main(Intent().putExtra(ValueOf.BannerType.GO_MAIN_EXTRA,
                BannerTypeData(ValueOf.BannerType.TEMPLATE_PREVIEW, "t-h1", null)))
        assertEquals("t-h1", shadowOf(preview).nextStartedActivity.getStringExtra("id"))

        val more = main()
        // classifyID is passed as a string; category "103" is the third tab, so the pager moves to
        // index 2.
        more.goPage("""{"type": ${ValueOf.BannerType.TEMPLATE_MORE}, "classifyID": "103"}""")
        Jobs.settle(500)
        assertEquals(2, page(more).view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // The device is online (gotoWebActivity checks it).
        val cm = more.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the INTERNET capability on the shadow ConnectivityManager.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The linkUrl is passed on unchanged as the WebActivity's "web_url" extra, as the check
        // below shows.
        more.goPage("""{"type": ${ValueOf.BannerType.H5}, "linkUrl": "${server.url()}res/img/banner.png"}""")
        val web = shadowOf(more).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("${server.url()}res/img/banner.png", web.getStringExtra("web_url"))
    }
}
