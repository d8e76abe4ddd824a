/*
 * Slides the first child of a LinearLayout vertically between an open position at top 0 and a
 * closed one at height - minDistance, where a strip of minDistance pixels stays visible. Touches
 * go to a lazily created ViewDragHelper whose callback limits movement to that range and snaps to
 * open or closed on release using thresholdDistance. toggleState and updateDrawerLayout start the
 * same slides from code. Each slide runs through invalidate() calling computeScroll until the
 * helper stops settling. state changes as soon as a slide starts, and onLayout places the child
 * from it.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.customview.widget.ViewDragHelper
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import kotlin.math.max
import kotlin.math.min

class DrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    val TAG = "DrawerLayout"
    /**
     * Assigned in onFinishInflate from index 0; the only view that can be dragged.
     */
    lateinit var menuView: View
    /**
     * Height in pixels of the part of menuView still visible when closed.
     */
    var minDistance = dip2px(110f)
    /**
     * Snap margin on release: a closed child dragged up past this margin opens, and an open child
     * pulled down past it closes.
     */
    val thresholdDistance = dip2px(50f)
    var state = State.CLOSE
    var enableDrag = true
    /**
     * Receives dx and dy of each move while the child is inside the allowed range.
     */
    var dragPositionChangeListener: ((Int, Float) -> Unit)? = null
    init {
        Logger.t(TAG).d("init")
    }

    fun updateDrawerLayout(enable: Boolean, isClose: Boolean = true) {
        // findViewById also matches this view itself if it carries that id; when it is open and
        // isClose is true, the toggle runs 150 ms later and so closes it, while enableDrag changes
        // at once.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout.isOpen() && isClose) {
            postDelayed({ findViewById<DrawerLayout>(R.id.drawerLayout).toggleState() }, 150)
        }
        enableDrag = enable
    }

    enum class State {
        OPEN,
        CLOSE
    }

    fun toggleState() {
        if(state == State.CLOSE) openDrawer() else closeDrawer()
    }

    private fun openDrawer(){
        val topChild = menuView
        val finalLeft = 0
        val finalTop = 0
        // smoothSlideViewTo only starts the slide; the invalidate below makes computeScroll keep
        // calling continueSettling until the child arrives.
        viewDragHelper.smoothSlideViewTo(topChild, finalLeft, finalTop)
        // state changes before the slide ends, so isOpen and onLayout already see the target.
        state = State.OPEN
        invalidate()
    }

    private fun closeDrawer(){
        val topChild = menuView
        val finalLeft = 0
        val finalTop = this.height - minDistance
        viewDragHelper.smoothSlideViewTo(topChild, finalLeft, finalTop)
        state = State.CLOSE
        invalidate()
        // Runs on every closeDrawer call, including one made when a finished drag or slide settles
        // at the closed position.
        RxBus.getDefault().send(514, state)
    }

    override fun computeScroll() {
        super.computeScroll()
        // true means the child is still moving, so invalidating schedules the next frame, which
        // calls this again.
        if(viewDragHelper.continueSettling(true)) invalidate()
    }

    private val viewDragHelperCallBack = ViewDragHelperCallBack()
    /**
     * Created on first use, after construction has set the callback above; sensitivity 1f leaves
     * the touch slop unscaled.
     */
    private val viewDragHelper by lazy {
        ViewDragHelper.create(this, 1f, viewDragHelperCallBack)
    }

    interface OnStateChangeListener {
        /**
         * Called from onViewPositionChanged with true when the child reaches top 0 and false when
         * it reaches the closed top.
         */
        fun onStateChange(state: Boolean)
    }

    var stateChangeListener: OnStateChangeListener? = null

    fun setOnStateChangeListener(listener: OnStateChangeListener?){
        this.stateChangeListener = listener
    }

    fun setOnDragPositionChangeListener(listener: ((Int, Float) -> Unit)?) {
        this.dragPositionChangeListener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        menuView = getChildAt(0)
    }

    private inner class ViewDragHelperCallBack : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return child == menuView
        }

        override fun getViewVerticalDragRange(child: View): Int {
            // A zero range while OPEN makes ViewDragHelper's touch-slop check fail, so moves over
            // child views are not intercepted as drags.
            return if(state == State.OPEN) 0 else height
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return 0
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            // Keeps top within 0..height - minDistance; e.g. with height 1000 and minDistance 330,
            // a drag to 700 stays at 670 and one to -20 stays at 0.
            val finalTop = height - minDistance
            return min(max(0, top), finalTop)
        }

        override fun onViewDragStateChanged(state: Int) {
            super.onViewDragStateChanged(state)
            Logger.t(TAG).d("onViewDragStateChanged state = $state")
            // 0: drag is idle
            if (state == 0) {
                val top = menuView.top
                if(this@DrawerLayout.state == State.CLOSE){
                    // Example with height 1000, minDistance 330 and threshold 150: released
                    // between 520 and 670 it closes again, and below 520 it opens, provided top is
                    // not above 1000 minus the child's measured height.
                    if(top >= height - minDistance - thresholdDistance && top <= height - minDistance){
                        closeDrawer()
                    } else if(top < height - minDistance - thresholdDistance && top >= height - menuView.measuredHeight){
                        openDrawer()
                    }
                } else {
                    // In the same example an open child released above 150 closes, and at 150 or
                    // less it reopens.
                    if(top > thresholdDistance && top <= height - minDistance){
                        closeDrawer()
                    } else if(top <= thresholdDistance){
                        openDrawer()
                    }
                }
            }
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            Logger.t(TAG).d("onViewDragStateChanged dy = $dy")
            // state and the listener change only at the exact end positions, never part way.
            if(top == 0){
                state = State.OPEN
                stateChangeListener?.onStateChange(true)
            } else if(top == height - minDistance){
                state = State.CLOSE
                stateChangeListener?.onStateChange(false)
            }
            // Moves are reported only inside the clamped range.
            if (top >= 0 && top <= height - minDistance) {
                dragPositionChangeListener?.invoke(dx, dy.toFloat())
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With enableDrag false nothing is intercepted, so children receive every touch.
        return if(enableDrag) viewDragHelper.shouldInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Logger.d("onTouchEvent drawer")
        if(enableDrag){
            viewDragHelper.processTouchEvent(event)
        }
        // The result does not depend on enableDrag.
        return isHandleEvent(event)
    }

    private fun isHandleEvent(event: MotionEvent): Boolean {
        val x = event.getX(0)
        val y = event.getY(0)
        if(state == State.OPEN) return true
        // While open every event is consumed; while closed only a first pointer in the bottom
        // minDistance pixels is kept (670..1000 in the example), and returning false on a down
        // event means the rest of that gesture is not delivered here.
        return y <= height && y >= height - minDistance
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Places only menuView, at the position for the current state; the LinearLayout's own
        // child layout is not run, and measuredHeight is used where other methods use height.
        val topMargin = if(state == State.OPEN) 0 else measuredHeight - minDistance
        menuView.layout(0, topMargin, menuView.measuredWidth, topMargin + menuView.measuredHeight)
    }

    fun isOpen(): Boolean {
        return state == State.OPEN
    }
}
