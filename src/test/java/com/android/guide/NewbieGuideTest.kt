/*
 * Checks that a labelled guide with alwaysShow(false) is shown once. It adds one layer to the
 * activity's decor view, which only its dismiss view removes, and the listener sees "showed" then
 * "removed". A later guide with the same label shows nothing unless alwaysShow(true) is set. The
 * second test leaves counting down on and advances the main looper to watch two pages pass by
 * themselves.
 */
package com.android.guide

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.android.guide.core.Controller
import com.android.guide.listener.OnGuideChangedListener
import com.android.guide.model.GuidePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewbieGuideTest {

    @Test
    fun guideShowsOncePerLabelAndGoesOnItsDismissView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup
        // Counting the window's existing children first keeps every later assertion relative to
        // them.
        val before = decor.childCount
        val events = mutableListOf<String>()
        val page = GuidePage.newInstance()
            .setLayoutRes(android.R.layout.simple_list_item_1, android.R.id.text1)
            .setEverywhereCancelable(false)
        val guide = NewbieGuide.with(activity).setLabel("first_label").alwaysShow(false).countDown(false)
            .setOnGuideChangedListener(object : OnGuideChangedListener {
                override fun onShowed(controller: Controller?) {
                    events += "showed"
                }

                override fun onRemoved(controller: Controller?) {
                    events += "removed"
                }
            }).addGuidePage(page).build()

        guide.show()
        assertEquals(before + 1, decor.childCount)
        val layer = decor.getChildAt(before)
        layer.performClick()
        // A tap on the layer left the child count unchanged.
        assertEquals(before + 1, decor.childCount)
        layer.findViewById<View>(android.R.id.text1).performClick()
        assertEquals(before, decor.childCount)
        assertEquals(listOf("showed", "removed"), events)
        // The guide is already removed, so remove answers false.
        assertFalse(guide.remove())

        // The label is now recorded as shown, so this guide adds no layer.
        NewbieGuide.with(activity).setLabel("first_label").alwaysShow(false).addGuidePage(page).build().show()
        assertEquals(before, decor.childCount)

        // alwaysShow(true) shows it again despite the recorded label, and remove then reports
        // true.
        val again = NewbieGuide.with(activity).setLabel("first_label").alwaysShow(true).addGuidePage(page).build()
        again.show()
        assertEquals(before + 1, decor.childCount)
        assertTrue(again.remove())
        assertEquals(before, decor.childCount)
    }

    @Test
    fun countDownMovesThroughThePagesByItself() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup
        val before = decor.childCount
        val page = GuidePage.newInstance().setLayoutRes(android.R.layout.simple_list_item_1)
        // countDown is not turned off here, unlike the first test.
        NewbieGuide.with(activity).setLabel("count_down").addGuidePage(page).addGuidePage(page).build().show()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Controller.COUNT_DOWN_MILLIS))
        // After one period the layer is still there, showing the second page. After the next
        // period it is gone.
        assertEquals(before + 1, decor.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Controller.COUNT_DOWN_MILLIS))
        assertEquals(before, decor.childCount)
    }
}
