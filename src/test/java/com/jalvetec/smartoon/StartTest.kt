/*
 * Follows the start of the app by hand across separate Robolectric activities: each step reads
 * nextStartedActivity and builds the next activity from that intent. Jobs.server() in @Before
 * resets the login, the bus and the animation clock, and starts the server. Settings saved during
 * a test stay for the rest of it, which lets the second splash in the first test skip the EULA and
 * the guide. The expected categories and templates come from the server's own answers, so the
 * assertions follow whatever data it serves.
 */
package com.jalvetec.smartoon

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.smartoon.ui.common.H5OpenActivity
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.ui.guide.GuideActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.splash.SplashActivity
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The start as a new user: EULA, storage permission, guide, then MainActivity with the stand-in's templates. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = Jobs.server()
        // The media player is a host here: every video it is given is a 5 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun newUserReachesTemplatesAndSecondLaunchSkipsEulaAndGuide() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Gives the splash time to show the EULA dialog.
        Jobs.settle(500)
        eulaButton(splash, R.id.tv_eula_ok)!!.performClick()
        val asked = shadowOf(splash).lastRequestedPermission
        // The storage request comes only after the EULA is accepted.
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions)
        shadowOf(splash.application).grantPermissions(*asked.requestedPermissions)
        // Granted in the shadow, then delivered to the activity as the system's answer.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        Jobs.settle(1500)
        val toGuide = shadowOf(splash).nextStartedActivity
        // nextStartedActivity consumes the intent, so each one is read once.
        assertEquals(GuideActivity::class.java.name, toGuide.component!!.className)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup().get()
        guide.findViewById<View>(R.id.btn_guide_start_now).performClick()
        val toMain = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        // The guide's X leaves for the main screen as "Start now" does.
        val closed = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup().get()
        closed.findViewById<View>(R.id.ib_guide_close).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(closed).nextStartedActivity.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        // Lets the main screen load its categories and first page of templates from the server.
        Jobs.settle(4000)
        val shown = Jobs.texts(main.window.decorView)
        // The same requests the screen makes: the categories, then page 1 (20 per page) of the
        // first category's templates.
        val categories = get("home/hotCategory").map { it.asJsonObject["name"].asString }
        assertTrue(categories.isNotEmpty())
        assertTrue("categories $categories in $shown", shown.containsAll(categories))
        val firstId = get("home/hotCategory")[0].asJsonObject["id"].asInt
        val templates = get("home/template?category=$firstId&pIndex=1&sOfPage=20").map { it.asJsonObject["title"].asString }
        assertTrue(templates.isNotEmpty())
        assertTrue("templates $templates in $shown", shown.containsAll(templates))

        // Second launch: no EULA, no guide; the stand-in's splash image with its countdown and skip, then MainActivity.
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Jobs.settle(1500)
        // The EULA accepted earlier in this test is remembered, so no dialog appears.
        assertNull(eulaButton(again, R.id.tv_eula_ok))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.skip_layout).visibility)
        assertNotNull(again.findViewById<ImageView>(R.id.img_splash_bg).drawable)
        // No skip click: by now the splash has started MainActivity on its own.
        Jobs.settle(4000)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun decliningTheEulaClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Jobs.settle(500)
        eulaButton(splash, R.id.tv_eula_cancel)!!.performClick()
        assertTrue(splash.isFinishing)
        // Neither the activity nor the application starts anything.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    // A web page's link resolves by the manifest's filter to H5OpenActivity, which opens the screen its type
    // names; the app is running (its task holds another screen under this one).
    @Test
    fun aWebPageLinkOpensTheCompetitionWorksItNames() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("smartoon://open?type=1&id=7")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolution goes through the manifest's intent filters, which must accept the BROWSABLE
        // category and this scheme.
        assertEquals(H5OpenActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // Replaces the task list the ActivityManager shadow reports.
        shadowOf(app.getSystemService(ActivityManager::class.java))
                .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { numActivities = 2 }))
        val h5 = Robolectric.buildActivity(H5OpenActivity::class.java, link).setup().get()
        val next = shadowOf(h5).nextStartedActivity
        assertEquals(MineCompetitionActivity::class.java.name, next.component!!.className)
        // The link's id query parameter arrives as a string extra.
        assertEquals("7", next.getStringExtra(MineCompetitionActivity.KEY_ID))
        assertTrue(h5.isFinishing)

        // A link that names no type opens the home tab.
        val bare = Intent(Intent.ACTION_VIEW, Uri.parse("smartoon://open?id=7")).addCategory(Intent.CATEGORY_BROWSABLE)
        val home = shadowOf(Robolectric.buildActivity(H5OpenActivity::class.java, bare).setup().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // Defaults to −1, so a missing extra fails the check.
        assertEquals(ValueOf.Main.TAB_INDEX_HOME, home.getIntExtra(MainActivity.KEY_TAB_INDEX, -1))
    }

    /**
     * Null when no shown dialog has the view. The cast requires a FragmentActivity.
     */
    private fun eulaButton(activity: Activity, id: Int): View? =
            (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                    .mapNotNull { it.dialog?.findViewById<View>(id) }.firstOrNull()

    /**
     * The answer's data must be a JSON array.
     */
    private fun get(path: String) = Jobs.get(server, path).asJsonArray
}
