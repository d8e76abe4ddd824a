/*
 * Shared steps for the editor tests: opening the editor from a template or on a new project,
 * tapping, laying out lists, and finding and answering dialogs. Every editor built through open is
 * kept in opened, so closeAll can destroy it. Callers must call closeAll in teardown, or editors
 * from one test keep reacting in the next. Most steps end with Jobs.settle, so posted work and
 * animations run before the caller reads any view. Project state lives in
 * SceneEntitySetMgr.mTemplateModel, which newProjectCanvas replaces and the assertions read.
 */
package com.jalvetec.smartoon.ui.creative

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.template.TemplateDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** What the editor's job tests share: opening it as the user does, tapping, answering dialogs. */
object Editor {

    /** Template detail of this id, "use", and the editor the app starts from it. */
    fun openTemplate(id: String): CreativeActivity {
        // Stored drafts from earlier tests are deleted before the template is used.
        DaoManager.getInstance().session.draftEntityDao.deleteAll()
        val detail = Robolectric.buildActivity(TemplateDetailActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), TemplateDetailActivity::class.java).putExtra("id", id)).setup().get()
        Jobs.settle(800)
        detail.findViewById<View>(R.id.tv_use).performClick()
        // The longer settle gives "use" time to start the editor before the started intent is
        // read.
        Jobs.settle(1500)
        // The detail screen only records the start; the editor is built from that intent through
        // open, so closeAll tracks it.
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(CreativeActivity::class.java.name, started.component!!.className)
        return open(started)
    }

    /**
     * Controllers of every editor built by open, in order; closeAll empties it.
     */
    private val opened = ArrayList<ActivityController<CreativeActivity>>()

    /**
     * The controller is added before setup runs, so closeAll still destroys an editor whose setup
     * throws.
     */
    fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), CreativeActivity::class.java)): CreativeActivity =
            Robolectric.buildActivity(CreativeActivity::class.java, intent).also { opened += it }.setup().get().also { Jobs.settle(400) }

    /** A new project of style 1, as the style window starts it, opened on its scene's canvas. */
    fun newProjectCanvas(): CreativeFragment {
        // The new model is in place before the editor is built, so the editor opens on it.
        SceneEntitySetMgr.createNewModel(1, false, ValueOf.TemplateOptimized.vertical)
        val editor = open()
        editor.goCreative()
        Jobs.settle(500)
        // The cast fails if the fragment under this tag is not a CreativeFragment, and it throws
        // if goCreative added none.
        return editor.supportFragmentManager.findFragmentByTag("creativeFragment") as CreativeFragment
    }

    /** Destroys the editors a test opened, so their lists leave the event bus before the next test. */
    fun closeAll() {
        // runCatching keeps one editor that fails to pause, stop or destroy from stopping the
        // others from closing.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** Issue 27: a preview widget shows the whole frame: it lies inside [box] and has the shape of the project's resolution. */
    fun assertWholeFrame(preview: View, box: View) {
        // Both positions are in window coordinates, so the containment check compares like with
        // like.
        val (at, boxAt) = listOf(preview, box).map { IntArray(2).apply { it.getLocationInWindow(this) } }
        assertTrue(at[0] >= boxAt[0] && at[1] >= boxAt[1] && at[0] + preview.width <= boxAt[0] + box.width && at[1] + preview.height <= boxAt[1] + box.height)
        val resolution = SceneEntitySetMgr.mTemplateModel.resolution
        // Expected height follows from width and resolution: width 360 at 720x1280 gives
        // 360*1280/720 = 640, allowing 1 px either way.
        assertEquals(preview.width * resolution.height / resolution.width, preview.height.toFloat(), 1f)
    }

    /** The resource ids of each scene's sprites. */
    fun spriteIds() = SceneEntitySetMgr.mTemplateModel.scenes.map { s -> s.sprites.map { it.resourceId } }

    /** A finger down and up on the view (lists here react to touches, not to performClick). */
    fun tap(view: View, x: Float = 5f, y: Float = 5f) {
        // Both events share one downTime, which makes them a single gesture; the up comes 10 ms
        // after the down.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        Jobs.settle(400)
    }

    fun doubleTap(view: View) {
        val t = SystemClock.uptimeMillis()
        // The second tap's down comes 80 ms after the first, well inside the platform's double-tap
        // timeout.
        for (d in longArrayOf(0, 80)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + d + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        Jobs.settle(500)
    }

    /** The list laid out at a size that shows its first rows, and the item at this position. */
    fun item(list: RecyclerView, position: Int): View {
        // A fixed 1080x1500 layout binds rows even in a list that was never laid out. The position
        // must be among the rows that fit, or the !! below fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1500)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The open dialog fragments of this manager (and of their children). */
    fun dialogs(fm: FragmentManager): List<DialogFragment> =
            fm.fragments.flatMap { (if (it is DialogFragment && it.isAdded) listOf(it) else emptyList()) + dialogs(it.childFragmentManager) }

    /** Clicks the view showing this text in an open dialog of this manager. */
    fun answer(fm: FragmentManager, text: String) {
        // Each dialog's window decor is searched, or its view when it has no dialog, and the first
        // view showing the text is taken. The !! fails if no open dialog shows it.
        val button = dialogs(fm).firstNotNullOfOrNull { d -> (d.dialog?.window?.decorView ?: d.view)?.let { Jobs.withText(it, text) } }
        button!!.performClick()
        Jobs.settle(500)
    }
}
