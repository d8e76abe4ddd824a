/*
 * Runs once per layout file. layouts() climbs from the working directory to the nearest folder
 * with src/main/res/layout and yields every .xml file name without its suffix, sorted, as a case.
 * Each case points the app at one lazily started server shared by all cases and opens a blank
 * vertical project in SceneEntitySetMgr. It then themes a bare FragmentActivity and inflates the
 * layout, found through R.layout by the same name, into a FrameLayout. The case passes if anything
 * was attached.
 */
package com.jalvetec.smartoon

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.stubserver.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import java.io.File

/**
 * Every layout of src/main/res inflates, with the app's theme, into the views it names (fragments in an
 * activity; the editor's views with a new blank project open, as they are shown).
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class LayoutInflateTest(private val name: String) {

    companion object {
        /** The fragments that layouts declare load their lists: from the server stand-in. */
        private val server by lazy { StubServer.start() }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun layouts(): List<Array<Any>> {
            var dir: File? = File("").absoluteFile
            // Climbing ends at the filesystem root, where parentFile is null.
            while (dir != null && !File(dir, "src/main/res/layout").isDirectory) dir = dir.parentFile
            return File(dir, "src/main/res/layout").list()!!.filter { it.endsWith(".xml") }.sorted()
                    .map { arrayOf<Any>(it.removeSuffix(".xml")) }
        }
    }

    @Test
    fun inflates() {
        SPUtils.putString("develop_server_url", server.url())
        SceneEntitySetMgr.createNewModel(0, false, ValueOf.TemplateOptimized.vertical)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        // The theme is set before inflating, so themed attributes in the layout resolve through
        // the activity's context.
        activity.setTheme(R.style.AppTheme)
        val id = R.layout::class.java.getField(name).getInt(null)
        val parent = FrameLayout(activity)
        // attachToRoot true lets merge-rooted layouts inflate, which require a parent, and places
        // the views in parent.
        activity.layoutInflater.inflate(id, parent, true)
        assertTrue(parent.childCount > 0)
    }
}
