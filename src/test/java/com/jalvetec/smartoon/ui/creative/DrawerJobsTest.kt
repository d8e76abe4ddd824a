/*
 * Checks, under Robolectric against a stub server, that the editor's open material drawer passes
 * vertical drags inside its list to the list and closes on a downward drag started just under its
 * top edge. Each test starts the server and logs in first. Teardown closes every editor through
 * Editor.closeAll before the server stops. The test favourites many materials first, so the list
 * has enough rows to scroll.
 */
package com.jalvetec.smartoon.ui.creative

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's material drawer (issue 20). */
@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {
    /**
     * Created fresh in start and stopped in stop, so no test sees another's server state.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
    }

    @After
    fun stop() {
        // Editors are closed first and the server last, reversing the order of setup.
        Editor.closeAll()
        server.stop()
    }

    /** The open drawer leaves a drag on its material list to the list; a drag from the 20dp band under its top moves it. */
    @Test
    fun theOpenDrawerLetsItsListScrollAndMovesByItsTopBand() {
        val creativeApi = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CreativeApi::class.java)
        // Fifteen favourites, so the material list holds more rows than fit and the scroll
        // assertion below can hold.
        for (id in listOf("m-bg-sky", "m-bg-grass", "m-bg-blue-video", "m-prop-star", "m-shape-circle", "m-shape-square", "m-person-wave",
                "m-text-hello", "m-frame-square", "m-gif-dot", "m-picture-grass", "m-prop-vip-star", "m-hand", "m-btn-red", "m-btn-white")) {
            // blockingFirst waits for each request, so every favourite is stored before the editor
            // opens and loads the list.
            creativeApi.favoritesMaterial(0, id).blockingFirst()
        }
        val canvas = Editor.newProjectCanvas()
        val view = canvas.requireView()
        // Selecting tab 9 adds the page fragment tagged "9" that is looked up below.
        view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(9)!!.select()
        view.findViewById<View>(R.id.iv_controller).performClick()
        // Lets the drawer finish opening before any position is read.
        Jobs.settle(800)
        val drawer = view.findViewById<DrawerLayout>(R.id.drawerLayout)
        val menu = view.findViewById<View>(R.id.bottom_content_layout)
        val list = canvas.childFragmentManager.findFragmentByTag("9")!!.requireView().findViewById<RecyclerView>(R.id.material_rv)
        assertTrue(drawer.isOpen())
        // Kept to show that the scroll drags leave the drawer where it is.
        val openTop = menu.top
        val window = canvas.requireActivity().window.decorView
        // Window coordinates, because the drags are dispatched on the decor view rather than on
        // the list.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] + list.width / 2f
        val middle = at[1] + list.height / 2f

        // An upward 120 px drag through the list's middle must scroll the list; the reverse drag
        // then brings its offset back to 0.
        Jobs.drag(window, x, middle + 60, middle - 60)
        assertTrue(list.computeVerticalScrollOffset() > 0)
        Jobs.drag(window, x, middle - 60, middle + 60)
        assertEquals(0, list.computeVerticalScrollOffset())
        assertEquals(openTop, menu.top)
        assertTrue(drawer.isOpen())

        // 2 px under the drawer's top edge, inside the band that moves it; dragging 150 px down
        // from there closes the drawer.
        val band = IntArray(2).also { menu.getLocationInWindow(it) }[1] + 2f
        Jobs.drag(window, x, band, band + 150)
        assertFalse(drawer.isOpen())
    }
}
