package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.music.MusicActivity
import com.jalvetec.smartoon.ui.creative.music.MusicLibraryActivity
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
import org.robolectric.shadows.ShadowMediaPlayer

/** Background music (job 45): picked from the library, fetched, set on the project, then deleted. */
@RunWith(RobolectricTestRunner::class)
class MusicJobsTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
    }

    @Test
    fun libraryMusicIsFetchedUsedAndDeleted() {
        val editor = Editor.openTemplate("t-h2")
        editor.findViewById<View>(R.id.btn_scenes_music).performClick()
        val music = Robolectric.buildActivity(MusicActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        Jobs.settle(500)
        music.findViewById<View>(R.id.item_music).performClick()
        val toLibrary = shadowOf(music).nextStartedActivityForResult
        assertEquals(MusicLibraryActivity::class.java.name, toLibrary.intent.component!!.className)
        val library = Robolectric.buildActivity(MusicLibraryActivity::class.java, toLibrary.intent).setup().get()
        Jobs.settle(1500)
        val page = library.findViewById<ViewPager>(R.id.material_viewpager)
        val list = findList(page)
        val row = Editor.item(list, 0)
        row.findViewById<View>(R.id.btn_action).performClick()
        Jobs.settle(1500)
        Editor.item(list, 0).findViewById<View>(R.id.btn_action).performClick()
        Jobs.settle(300)
        assertTrue(library.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(library).resultCode)
        assertEquals("m-music-a", SceneEntitySetMgr.getMusicSound()!!.resourceId)

        shadowOf(music).receiveResult(toLibrary.intent, Activity.RESULT_OK, null)
        Jobs.settle(500)
        music.findViewById<View>(R.id.btnMusicDelete).performClick()
        Editor.answer(music.supportFragmentManager, music.getString(R.string.delete))
        assertFalse(SceneEntitySetMgr.hasMusic())
    }

    private fun findList(view: View): RecyclerView = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { i -> runCatching { findList(view.getChildAt(i)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }
}
