/*
 * Lays out a bottom drawer over a full-size content child and lets the user drag it vertically
 * between two resting tops, with three attached views riding just above it. onFinishInflate picks
 * the five children by index, onLayout places them from the current state, and a ViewDragHelper
 * fed by the touch overrides moves only the drawer child. Its callback keeps the drawer top
 * between the fully open position and a closed position that leaves minDistance showing, and moves
 * the attached views along with it. When a drag ends, it snaps the drawer to open or closed. The
 * state field is shared by all of these paths.
 */
package com.jalvetec.smartoon.ui.creative

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.orhanobut.logger.Logger
import kotlin.math.max
import kotlin.math.min

class DrawerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {
    val TAG = "DrawerLayout"
    init {
        Logger.t(TAG).d("init")
    }
    /**
     * Created lazily so that viewDragHelperCallBack, which is declared further down, already holds
     * its value by the time the helper is first built.
     */
    private val viewDragHelper : ViewDragHelper by lazy {
        ViewDragHelper.create(this,1F , viewDragHelperCallBack)
    }
    lateinit var contentView: View
    lateinit var menuView : View
    lateinit var attachView:View

    lateinit var attachView1:View
    lateinit var attachView2:View
    /**
     * Set by openDrawer/closeDrawer and by onViewPositionChanged when the drawer reaches an exact
     * resting top. onLayout uses it to pick where the drawer and attached views go.
     */
    var state: State =
        State.CLOSE
    var stateChangeListener : ((Boolean) -> Unit) ?=null
    /**
     * Recomputed on each layout as measuredHeight - minDistance, the closed top. Stays 0 until the
     * first layout.
     */
    var minTop = 0

    /**
     * Closed drawer still shows this many pixels. For example, at a density of 2, minDistance is
     * 200 and thresholdDistance is 100.
     */
    val minDistance = dip2px(100F)
    val thresholdDistance = dip2px(50F)
    /**
     * onLayout overwrites this from state on every pass, so the values written by
     * openDrawer/closeDrawer only last until the next layout.
     */
    var topDistance = 0

    /**
     * Starts the slide to the fully open top and sets state right away. It posts state on the
     * RxBus under code 514 before the animation finishes.
     */
    private fun openDrawer() {
        viewDragHelper.smoothSlideViewTo(menuView, 0, height - menuView.measuredHeight)
        topDistance = 0
        state = State.OPEN
        invalidate()
        RxBus.getDefault().send(514,state)
    }

    private fun closeDrawer() {
        // minTop comes from the last layout, so calling this before the first layout slides toward
        // 0.
        viewDragHelper.smoothSlideViewTo(menuView, 0, minTop)
        topDistance = menuView.measuredHeight - minDistance
        state = State.CLOSE
        invalidate()
        RxBus.getDefault().send(514,state)
    }

    /**
     * Either call starts an animated slide, and computeScroll carries it forward.
     */
    fun toggleState() {
        if (state == State.CLOSE) {
            openDrawer()
        } else {
            closeDrawer()
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        // Keeps asking for a redraw while the helper reports settling still in progress, so the
        // slide from smoothSlideViewTo advances one frame at a time.
        if (viewDragHelper.continueSettling(true)) {
            invalidate()
        }
    }

    fun setOnStateChangeListener(listener : ((Boolean) -> Unit)?) {
        stateChangeListener = listener
    }

    /**
     * Child order is fixed: content, then the three attached views, then the drawer. The layout
     * therefore needs at least five children.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        contentView = getChildAt(0)
        attachView = getChildAt(1)
        attachView1=getChildAt(2)
        attachView2 =getChildAt(3)
        menuView = getChildAt(4)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val shouldInterceptTouchEvent = viewDragHelper.shouldInterceptTouchEvent(ev)
        Logger.d("onInterceptTouchEvent drawer Intercept = $shouldInterceptTouchEvent")
        return shouldInterceptTouchEvent
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Logger.d("onTouchEvent drawer")
        viewDragHelper.processTouchEvent(event)
        // Returning true keeps this layout receiving the rest of the gesture after the down event,
        // so the helper sees the whole drag.
        return true
    }

    private val viewDragHelperCallBack = ViewDragHelperCallBack()

    private inner class ViewDragHelperCallBack : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Only the drawer can be captured. Content and attached views are never dragged
            // directly.
            return  child == menuView
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            Logger.t(TAG).d("clampViewPositionVertical top = $top dy = $dy")
            val openTop =  height -  menuView.measuredHeight
            val closedTop =  height -  minDistance
            // With height 2000, a menu height of 800 and minDistance 200, tops are kept within
            // 1200..1800. A requested top of 1000 becomes 1200, and 1900 becomes 1800.
            return min(max(openTop, top), closedTop)
        }

        override fun onViewDragStateChanged(state: Int) {
            super.onViewDragStateChanged(state)
            Logger.t(TAG).d("onViewDragStateChanged state = $state")
            if (state == ViewDragHelper.STATE_IDLE) {
                // 拖拽停止时，抽屉向最接近自己的位置吸附
                val top = menuView.top
                // Snap bands depend on which state the drag started from. Using the numbers above,
                // a drawer starting closed closes again if released within 1700..1800 and opens if
                // released within 1200..1699. A drawer starting open opens again within 1200..1300
                // and closes within 1301..1800.
                if (this@DrawerLayout.state == State.CLOSE) {
                    if (top >= (height - minDistance - thresholdDistance) && top <= (height - minDistance)) {
                        closeDrawer()
                    } else if (top < (height - minDistance - thresholdDistance) && top >= (height - menuView.measuredHeight)) {
                        openDrawer()
                    }
                } else {
                    if (top > (height - menuView.measuredHeight + thresholdDistance) && top <= (height - minDistance)) {
                        closeDrawer()
                    } else if (top <= (height - menuView.measuredHeight + thresholdDistance) && top >= (height - menuView.measuredHeight)) {
                        openDrawer()
                    }

                }
            }
        }

        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            // 这个方法的回调是非常频繁的，不是手指有滑动就会执行这个方法的，而是只要发生了改变就会执行。
            // 比如手指抓着view不放，但是如果view的位置发生了变化，也会执行改方法。或者其他人来改变这个view的位置，也会执行这个方法。
            // top为view当前的顶部位置（最终值），dy为本次改变时的偏移量，所以我们可以直接用top和height来做计算比较。
            Logger.t(TAG).d("onViewPositionChanged left = $left top = $top")
            // State and listener change only on exact resting tops. Positions in between leave the
            // previous state and fire no listener.
            if (top == height - menuView.measuredHeight) {
                state = State.OPEN
                stateChangeListener?.invoke(true)
            } else if (top == height - minDistance) {
                state = State.CLOSE
                stateChangeListener?.invoke(false)
            }

            val attach1Params = attachView1.layoutParams as LayoutParams
            val move =
                top - (attachView1.top+attachView1.measuredHeight + attach1Params.bottomMargin)
            // All three views are shifted by the amount measured from attachView1 alone, so they
            // keep their relative spacing.
            ViewCompat.offsetTopAndBottom(attachView, move)
            ViewCompat.offsetTopAndBottom(attachView1, move)
            ViewCompat.offsetTopAndBottom(attachView2, move)
            if (state == State.OPEN && move < 0) {
            } else if (state == State.CLOSE) {
            }
        }

        override fun getViewVerticalDragRange(child: View): Int {
            val top = if (state == State.CLOSE) {
                val openTop =  height -  menuView.measuredHeight
                val closedTop =  height -  minDistance
                // Both branches compute the same value: this layout's own top within its parent,
                // limited to the open..closed band.
                min(max(openTop, this@DrawerLayout.top), closedTop)
            } else {
                val openTop =  height -  menuView.measuredHeight
                val closedTop =  height -  minDistance
                min(max(openTop, this@DrawerLayout.top), closedTop)
            }

            return top
        }

        override fun getViewVerticalDragRange(child: View, y: Int, dy: Int): Int {
            val top = if (state == State.CLOSE) {
                val openTop =  height -  menuView.measuredHeight
                val closedTop =  height -  minDistance
                min(max(openTop, this@DrawerLayout.top), closedTop)
            } else {
                val openTop =  height -  menuView.measuredHeight
                // When open, the range is computed only if y lies inside a 20dp band starting at
                // the open top. Otherwise it is 0.
                val closedTop = dip2px(20F) + openTop

                if (openTop <= y && closedTop >= y) {
                    min(max(openTop, this@DrawerLayout.top), closedTop)
                 }else {
                    0
                }
            }
            return top
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            // Pins the drawer's left edge at 0, so drags are vertical only.
            return 0
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        Logger.t(TAG).d("height = ${height} menuHeight = ${menuView.measuredHeight} topDistance = $topDistance")
        minTop = measuredHeight - minDistance
        val childLeft = 0
        var childTop = 0
        contentView.layout(
            childLeft,
            childTop,
            childLeft + contentView.measuredWidth,
            childTop + contentView.measuredHeight
        )
        val attachViewLP = attachView.layoutParams as LayoutParams
        // A closed drawer sits at minTop. An open drawer is raised by menu height minus
        // minDistance, so its top lands at height - menu height.
        topDistance = if (state == State.CLOSE) {
            0
        }else {
            menuView.measuredHeight - minDistance
        }
        // attachView is placed so its bottom margin sits against the drawer top. Its position is
        // recomputed on every pass.
        childTop = minTop - topDistance - attachView.measuredHeight - attachViewLP.bottomMargin
        attachView.layout(
            childLeft + attachViewLP.leftMargin,
            childTop,
            childLeft + attachView.measuredWidth + attachViewLP.leftMargin,
            minTop - topDistance - attachViewLP.bottomMargin
        )

        val attachView1LP = attachView1.layoutParams as LayoutParams
        val attachView2LP = attachView2.layoutParams as LayoutParams

        Logger.t(TAG).d("attachView1.left = ${attachView1.left} attachView1.top = ${attachView1.top}")
        Logger.t(TAG).d("attachView1.leftMargin = ${attachView1LP.leftMargin} attachView1.topMargin = ${attachView1LP.topMargin}")

        // attachView1 sits to the left of attachView2, both aligned to the right edge. A nonzero
        // current top is kept, so offsets applied while dragging survive a relayout.
        childTop = minTop - topDistance-attachView1.measuredHeight-attachView1LP.bottomMargin
        // 根据参数中的rightmargin与bottommargin单独设置
        attachView1.layout(
            measuredWidth - attachView1.measuredWidth - attachView1LP.rightMargin - attachView2.measuredWidth - attachView2LP.rightMargin,
            if (attachView1.top == 0) childTop else attachView1.top,
            attachView1.measuredWidth + (measuredWidth-attachView1.measuredWidth - attachView1LP.rightMargin - attachView2.measuredWidth - attachView2LP.rightMargin) ,
            attachView1.measuredHeight + if (attachView1.top == 0) childTop else attachView1.top
        )

        // 根据参数中的rightmargin与bottommargin单独设置
        val attachView2Left = measuredWidth - attachView2.measuredWidth - attachView2LP.rightMargin
        // As with attachView1, a top of 0 is treated as not yet placed, and only then is it
        // derived from the drawer top.
        val attachView2Top = if (attachView2.top == 0) {
            minTop - topDistance - attachView2.measuredHeight - attachView2LP.bottomMargin
        } else {
            attachView2.top
        }
        val attachView2Right = attachView2.measuredWidth + attachView2Left
        val attachView2Bottom = attachView2.measuredHeight + attachView2Top
        Logger.t(TAG).d("attachView2 left = $attachView2Left right = $attachView2Right top = $attachView2Top bottom = $attachView2Bottom")
        attachView2.layout(
            attachView2Left,
            attachView2Top,
            attachView2Right,
            attachView2Bottom
        )


        // The drawer's final top, for example 1800 when closed or 1200 when open with the numbers
        // above.
        childTop = minTop - topDistance
        menuView.layout(
            childLeft, childTop,
            childLeft + menuView.measuredWidth, childTop + menuView.measuredHeight
        )
    }

    fun isOpen(): Boolean {
        return state == State.OPEN
    }

    enum class State {
        OPEN, CLOSE
    }
}
