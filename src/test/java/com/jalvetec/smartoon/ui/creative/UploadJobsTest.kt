package com.jalvetec.smartoon.ui.creative

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.imgselector.PictureSelectorActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Uploading an own video (job 38): the picker refuses one over the 20 s the upload panel allows. */
@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {

    /** The device's media store holds one 30 s video (the device is a host here). */
    class MediaStoreWithALongVideo : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                MatrixCursor(projection).apply { if ("video" in uri.toString()) addRow(arrayOf<Any>("/sdcard/DCIM/long.mp4", "video/mp4", 640, 360, 1L, "DCIM", 30_000L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        Robolectric.setupContentProvider(MediaStoreWithALongVideo::class.java, "media")
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
    }

    @Test
    fun aVideoOverTheLimitIsRefusedWithTheCodesMessage() {
        SceneEntitySetMgr.createNewModel(1, false, ValueOf.TemplateOptimized.vertical)
        val editor = Editor.open()
        editor.goCreative()
        Jobs.settle(500)
        val canvas = editor.supportFragmentManager.findFragmentByTag("creativeFragment") as CreativeFragment
        canvas.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(8)!!.select()
        Jobs.settle(500)
        val upload = canvas.childFragmentManager.findFragmentByTag("8")!!.requireView().findViewById<RecyclerView>(R.id.material_rv)
        Editor.item(upload, 1).performClick()
        val toPicker = shadowOf(editor).nextStartedActivity
        assertEquals(PictureSelectorActivity::class.java.name, toPicker.component!!.className)
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, toPicker).setup().get()
        Jobs.settle(800)
        val grid = lists(picker.window.decorView).single()
        Editor.item(grid, 0).performClick()
        Jobs.settle(200)
        assertEquals("Videos over 20 s cannot be chosen", ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
        assertEquals(0, SceneEntitySetMgr.mScene.sprites.size)
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
