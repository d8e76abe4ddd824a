/*
 * Drives the creative editor through Robolectric against a stub server to check how materials are
 * handled. The checks cover collecting a prop by double tap, reusing it from the collected tab and
 * from the collection screen, adding props from the store, and uploading a cropped picture as the
 * background. Each test starts from a logged-in session and a new project canvas, and the activity
 * hosting the canvas is kept for reading started intents. Teardown closes the editor before it
 * stops the server. The tab helper selects a material tab and returns that tab's list, and the
 * lists helper finds lists inside whole screens that are opened separately.
 */
package com.jalvetec.smartoon.ui.creative

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.collect.MoreCollectActivity
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.fragment.MoreMaterialActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Materials: collecting and the collected tab, the material store and an own background. */
@RunWith(RobolectricTestRunner::class)
class MaterialJobsTest {
    /**
     * Holds the picture file that is put in the media store, and JUnit deletes the folder after
     * each test.
     */
    @get:Rule
    val device = TemporaryFolder()
    private lateinit var server: StubServer
    private lateinit var editor: CreativeActivity
    private lateinit var canvas: CreativeFragment

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        canvas = Editor.newProjectCanvas()
        // The canvas's activity must be the editor or the cast throws, and its shadow later yields
        // the intent that opens the store.
        editor = canvas.requireActivity() as CreativeActivity
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
    }

    /**
     * The child fragment is found by a tag equal to the tab index, so tab 3 is looked up under
     * "3". The !! calls throw if the tab or the fragment is absent.
     */
    private fun tab(index: Int): RecyclerView {
        canvas.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        Jobs.settle(700)
        return canvas.childFragmentManager.findFragmentByTag(index.toString())!!.requireView().findViewById(R.id.material_rv)
    }

    /** 39: a double tap collects the prop; the collected tab lists it and a tap there adds it. */
    @Test
    fun aCollectedPropShowsInTheCollectedTabAndIsAddedFromThere() {
        Editor.doubleTap(Editor.item(tab(3), 0))
        Jobs.settle(500)
        // Tab 9 is selected only after the collect, so its list is read fresh and the count of 1
        // reflects the single prop collected.
        val collected = tab(9)
        assertEquals(1, collected.adapter!!.itemCount)
        Editor.tap(Editor.item(collected, 0))
        Jobs.settle(1000)
        assertEquals(listOf("m-prop-star"), SceneEntitySetMgr.mScene.sprites.map { it.resourceId })
    }

    /** 39: the collected prop is listed in "my collection" (MoreCollectActivity, which the Me page opens). */
    @Test
    fun aCollectedPropIsListedInMyCollection() {
        Editor.doubleTap(Editor.item(tab(3), 0))
        Jobs.settle(500)
        val collection = Robolectric.buildActivity(MoreCollectActivity::class.java).setup().get()
        Jobs.settle(1000)
        val list = lists(collection.window.decorView).single()
        assertEquals(1, list.adapter!!.itemCount)
    }

    /** 40: the store opens on the props of each style; a tap there adds the prop to the scene. */
    @Test
    fun theStoreListsPropsByStyleAndATapAddsOne() {
        tab(3)
        canvas.requireView().findViewById<View>(R.id.iv_store).performClick()
        val intent = shadowOf(editor).nextStartedActivity
        assertEquals(MoreMaterialActivity::class.java.name, intent.component!!.className)
        val store = Robolectric.buildActivity(MoreMaterialActivity::class.java, intent).setup().get()
        Jobs.settle(1500)
        // The store screen can hold several lists, some hidden or empty, so the first visible list
        // that has rows is taken.
        val list = lists(store.window.decorView).first { it.isShown && (it.adapter?.itemCount ?: 0) > 0 }
        // The list gets an explicit 1080 by 1500 size and is laid out, so its first row exists as
        // a child view before it is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1500)
        Editor.tap(Editor.item(list, 0))
        Jobs.settle(1500)
        assertEquals(listOf("m-prop-star"), SceneEntitySetMgr.mScene.sprites.map { it.resourceId })
    }

    /** 40: the background store's upload takes a device picture through the picker and its crop at the template's 9:16. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOwnPictureCroppedToTheTemplateBecomesTheBackground() {
        UploadJobsTest.MediaStore.pictures.clear()
        // The picture is 320 by 240 (landscape), and cropping it to 9:16 must give a width/height
        // ratio of 0.5625, which is checked within 0.02.
        UploadJobsTest.pictureInMediaStore(device.root, 320, 240)
        Robolectric.setupContentProvider(UploadJobsTest.MediaStore::class.java, "media")
        tab(0)
        canvas.requireView().findViewById<View>(R.id.iv_store).performClick()
        val store = Robolectric.buildActivity(MoreMaterialActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        Jobs.settle(800)
        store.findViewById<View>(R.id.material_upload_img).performClick()
        UploadJobsTest.pickFirst(store, crop = true)
        Jobs.settle(800)
        val shown = BitmapFactory.decodeFile(CacheMgr.getFileLocalFilePath(SceneEntitySetMgr.mScene.background!!.url))
        assertEquals(9f / 16, shown.width / shown.height.toFloat(), 0.02f)
        // Color.valueOf gives red in the range 0..1, so it is scaled back to 0..255 and compared
        // to 255 within 3.
        assertEquals(255f, Color.valueOf(shown.getPixel(1, 1)).red() * 255, 3f)
    }

    /**
     * Collects every RecyclerView depth-first in child order, including nested ones. A view that
     * is neither a list nor a group adds nothing.
     */
    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
