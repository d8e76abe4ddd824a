/*
 * Walks the app as a new user would, starting from its launcher intent. Each hop builds the
 * activity the current intent names and runs it for 3 s. It saves a screenshot, performs the
 * user's actions, runs another 5 s and screenshots again, then follows the activity it started.
 * The walk stops after six hops, when nothing was started, or when the started intent names no
 * component. Screens are drawn from the decor view with dialog windows laid over it, into the
 * target folder, which must already exist.
 */
package com.jalvetec.smartoon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.stubserver.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (mvn -q test -Dtest=LaunchApp, not part of the suite): runs the app under Robolectric against
 * the server stand-in as a new user would (accepts the EULA, allows storage, starts from the guide), following the
 * activities it starts; prints each screen and saves it as target/launch-N-Name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LaunchApp {

    /**
     * Numbers the screenshots across all hops; the pre-increment below makes the first one 1.
     */
    private var shot = 0

    @Test
    fun launch() {
        val server = StubServer.start()
        SPUtils.putString("develop_server_url", server.url())
        println("[LaunchApp] server stand-in at ${server.url()}")
        // The media player is a host here: every video it is given is a 5 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val app = RuntimeEnvironment.getApplication()
        // Null when the package has no launcher activity, and then the loop never runs.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var hops = 0
        // hops is compared before it is incremented, so hops 0..5 allow at most six activities.
        while (intent != null && hops++ < 6) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // setup() takes the activity through create, start, resume and becoming visible.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            settle(3000)
            save(activity)
            actAsUser(activity)
            settle(5000)
            save(activity)
            // nextStartedActivity removes the intent from the shadow's queue as it returns it.
            intent = shadowOf(activity).nextStartedActivity
            // An intent without a component is left to the system to resolve, so it is printed and
            // not followed.
            if (intent?.component == null) {
                println("[LaunchApp] showing: ${activity.javaClass.name}")
                intent?.let { println("[LaunchApp] also asked of the system: $it") }
                intent = null
            }
        }
        server.stop()
    }

    /** What a new user does on the screens that wait for them: accept the EULA, allow storage, start from the guide. */
    private fun actAsUser(activity: Activity) {
        // The EULA is identified as the DialogFragment whose dialog contains the accept button.
        val eula = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
                ?.filterIsInstance<DialogFragment>()?.firstOrNull { it.dialog?.findViewById<View>(R.id.tv_eula_ok) != null }
        if (eula != null) {
            println("[LaunchApp] EULA: accept")
            eula.dialog!!.findViewById<View>(R.id.tv_eula_ok).performClick()
            settle(500)
        }
        // Null when the activity asked for no permission.
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null && Manifest.permission.WRITE_EXTERNAL_STORAGE in asked.requestedPermissions) {
            println("[LaunchApp] storage permission: allow")
            // Permissions are granted in the shadow first, so later permission checks pass. The
            // result is then delivered as the system would, covering every permission requested,
            // not only storage.
            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // Only the guide screen has this button; elsewhere findViewById returns null.
        activity.findViewById<View>(R.id.btn_guide_start_now)?.let {
            println("[LaunchApp] guide: start now")
            it.performClick()
        }
    }

    /** Lets the main looper and the background threads (network, timers) run for about ms milliseconds. */
    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        // No minimum here: a call with less than 100 ms runs nothing, and settle(3000) runs 30
        // slices.
        repeat((ms / 100).toInt()) {
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(100))
        }
    }

    private fun save(activity: Activity) {
        val decor = activity.window.decorView
        // Before layout the decor is 0 by 0, which createBitmap would reject.
        if (decor.width == 0 || decor.height == 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Dialogs have windows of their own: drawn centred over the screen.
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<DialogFragment>()
                ?.mapNotNull { it.dialog?.window?.decorView }?.filter { it.width > 0 }?.forEach {
                    canvas.save()
                    // With the 720x1520 px screen of the qualifiers and a 600x400 dialog, the
                    // shift is (60, 560).
                    canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
                    it.draw(canvas)
                    // restore undoes the shift, so the next dialog is centred from the origin
                    // again.
                    canvas.restore()
                }
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist there.
        val file = File("target", "launch-${++shot}-${activity.javaClass.simpleName}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[LaunchApp] screen ${activity.javaClass.simpleName} -> ${file.absolutePath}")
    }
}
