/*
 * Adds a pull-down gesture to an activity. The content views are moved under a FrameLayout that
 * passes touches to a GestureDetector.
 */
package com.jalvetec.framework.utils.function

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.jalvetec.framework.utils.ViewUtils
import kotlin.math.abs

/**
 * Pull-down to leave: a downward fling on the page (longer than a tenth of the screen, more down
 * than sideways) calls action.
 */
object PullDownInject {

    /**
     * Call after setContentView. Only the children present at this point are moved, and views
     * added to the content later sit outside the catcher.
     */
    fun inject(activity: Activity, action: () -> Unit) {
        // For example, on a screen 1920 px high the drag must be longer than 192 px.
        val minDistance = ViewUtils.screenHeight / 10
        val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Without the starting event there is no distance to measure, so the fling is
                // ignored.
                val start = e1 ?: return false
                val dy = e2.y - start.y
                // For example, dy 300 with dx 100 passes, while dy 300 with dx 400 does not.
                if (dy > minDistance && dy > abs(e2.x - start.x)) {
                    action()
                    return true
                }
                return false
            }
        })
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val catcher = object : FrameLayout(activity) {
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                detector.onTouchEvent(ev)
                // Returning false leaves the events with the children.
                return false
            }
        }
        // The children are copied first because removing views shifts the indices, and each child
        // must be detached before it can be added to the catcher.
        val children = (0 until content.childCount).map { content.getChildAt(it) }
        content.removeAllViews()
        children.forEach { catcher.addView(it) }
        content.addView(catcher, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
