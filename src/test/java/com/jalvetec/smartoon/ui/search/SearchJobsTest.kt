/*
 * Exercises the search screen in three modes: templates from the main tab, editor materials keyed
 * by a material type, and music. open builds a screen from an intent and waits for its loads.
 * search types a keyword, fires the keyboard's search action and returns the intent the screen
 * started, which the next open then builds. Search history is read straight from shared
 * preferences, one entry per search type, so each test can check what its mode stored.
 */
package com.jalvetec.smartoon.ui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.MoreMaterialActivity
import com.jalvetec.smartoon.ui.creative.music.MusicLibraryActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.template.SearchResultTemplateActivity
import com.jalvetec.smartoon.ui.template.TemplateDetailActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search: templates, editor materials and music; history, recommended tags, paged results. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    /**
     * Recreated before each test, so result counts and history start from the stub server's data
     * every time.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
    }

    @After
    fun stop() = server.stop()

    /**
     * ms is how long to wait after setup; the default of 1200 covers a screen's first server
     * loads, and the main screen and the music library are given 1500.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent, ms: Long = 1200): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        Jobs.settle(ms)
        return activity
    }

    /** Types the keyword into the search box and presses the keyboard's search key; answers the screen started. */
    private fun search(activity: SearchActivity, keyword: String): Intent {
        val box = activity.findViewById<EditText>(R.id.search_bar_et)
        box.setText(keyword)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Only the most recent started intent is taken, so each search's intent must be read
        // before the next search is made.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Every search type shares one preferences file under the key "history" plus the type number,
     * so template history lives under history8, and an empty string comes back for a type with
     * none.
     */
    private fun history(type: Int) = RuntimeEnvironment.getApplication()
            .getSharedPreferences("music_search_history", Context.MODE_PRIVATE).getString("history$type", "")

    private fun shown(activity: Activity) = Jobs.texts(activity.window.decorView)

    private fun results(activity: Activity) = activity.window.decorView.findViewById<RecyclerView>(R.id.recycler_list)


    // From the template tab: recommended tags, a tag's results, paging to the last page, history kept,
    // a result opens its detail. Rule: a search that finds nothing shows the empty state.
    @Test
    fun templateSearchFromTheTemplateTab() {
        val main = open(MainActivity::class.java, Intent(), 1500)
        main.findViewById<View>(R.id.btn_search).performClick()
        val toSearch = shadowOf(main).nextStartedActivity
        val search = open(SearchActivity::class.java, toSearch)
        // Tapping a recommended tag counts as a search: it opens the results and puts the tag into
        // history, which the final history check relies on.
        Jobs.withText(search.window.decorView, "party")!!.performClick()
        val tagged = shadowOf(search).nextStartedActivity
        assertEquals(SearchResultTemplateActivity::class.java.name, tagged.component!!.className)
        val party = open(SearchResultTemplateActivity::class.java, tagged)
        assertTrue(shown(party).toString(), shown(party).contains("Purple Party"))
        results(party).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(party).nextStartedActivity
        assertEquals(TemplateDetailActivity::class.java.name, detail.component!!.className)
        // The tapped result's id, "t-v2", reaches the detail screen under the "id" extra.
        assertEquals("t-v2", detail.getStringExtra("id"))

        val holiday = open(SearchResultTemplateActivity::class.java, search(search, "holiday"))
        // Results arrive ten at a time. With 22 matches, the first page shows 10 and the first
        // pull-up brings 20. The second adds the last 2 for 22, and a third finds no more, so the
        // count stays 22.
        assertEquals(10, results(holiday).adapter!!.itemCount)
        Jobs.pullUp(results(holiday))
        assertEquals(20, results(holiday).adapter!!.itemCount)
        Jobs.pullUp(results(holiday))
        assertEquals(22, results(holiday).adapter!!.itemCount)
        Jobs.pullUp(results(holiday))
        assertEquals(22, results(holiday).adapter!!.itemCount)

        val nothing = open(SearchResultTemplateActivity::class.java, search(search, "zzz"))
        // A keyword matching nothing still opens the results screen, which shows the empty-state
        // text instead of rows.
        assertTrue(shown(nothing).contains("暂无数据"))

        // History is stored newest first and comma-joined: party, then holiday, then zzz were
        // searched, so zzz leads.
        assertEquals("zzz,holiday,party", history(8))
        // Reopening the search screen from the same intent lists all three stored keywords.
        val again = open(SearchActivity::class.java, toSearch)
        assertTrue(shown(again).containsAll(listOf("zzz", "holiday", "party")))
    }

    // The editor's material list searches its own type; the results list the matching materials.
    @Test
    fun materialSearchFromTheEditorList() {
        // The material type is carried in the "type_key" extra from the list to the search and on
        // to the results, and it is also the history key.
        val backgrounds = ValueOf.ElementFileType.BACKGROUND_IMG.materialType
        val more = open(MoreMaterialActivity::class.java, Intent().putExtra("type_key", backgrounds))
        more.findViewById<View>(R.id.search_et).performClick()
        val search = open(SearchActivity::class.java, shadowOf(more).nextStartedActivity)
        val found = search(search, "sky")
        assertEquals(SearchResultActivity::class.java.name, found.component!!.className)
        // The result intent keeps the type it came in with; 0 would mean the extra was lost on the
        // way.
        assertEquals(backgrounds, found.getIntExtra("type_key", 0))
        val result = open(SearchResultActivity::class.java, found)
        // Backgrounds show their pictures only: the list's items are what the search found.
        @Suppress("UNCHECKED_CAST")
        val items = (results(result).adapter as AcrobatAdapter<TemplateData>).data.map { it.title }
        assertEquals(listOf("Sky"), items)
        // The material search writes its history under the background type's key, apart from the
        // template history.
        assertEquals("sky", history(backgrounds))
    }

    // Music search with its recommended tags; the library lists the music found.
    @Test
    fun musicSearchOpensTheLibraryWithItsResults() {
        val musicType = ValueOf.ElementFileType.MUSIC.materialType
        // The "search_type" extra puts the screen into music mode, with its own recommended tags.
        val search = open(SearchActivity::class.java, Intent().putExtra("search_type", musicType))
        Jobs.withText(search.window.decorView, "calm")!!.performClick()
        val toLibrary = shadowOf(search).nextStartedActivity
        // In music mode a tag opens the music library rather than a results screen.
        assertEquals(MusicLibraryActivity::class.java.name, toLibrary.component!!.className)
        val library = open(MusicLibraryActivity::class.java, toLibrary, 1500)
        assertTrue(shown(library).toString(), shown(library).contains("Tune A"))
        // The library list is filtered: Tune A appears and Tune B must not.
        assertTrue(!shown(library).contains("Tune B"))
        assertEquals("calm", history(musicType))
    }
}
