/*
 * Hosts a comment panel that a ViewDragHelper slides up and down between an open position, with
 * its bottom on this layout's bottom edge, and a closed one just below that edge. The panel is the
 * second child, taken once inflation finishes. onLayout places the panel from state, and
 * toggleState or a released drag animates it, with computeScroll advancing each frame. The
 * helper's callback keeps the panel's top within [height - panelHeight, height] and, once motion
 * stops, snaps it open or shut. When a drag leaves the panel at the closed position, state becomes
 * CLOSE and dismissListener is called.
 */
package com.jalvetec.smartoon.ui.comment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.ViewDragHelper
import com.orhanobut.logger.Logger
import kotlin.math.max
import kotlin.math.min

class DrawerCommentLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    val TAG = "DrawerLayout"
    val thresholdDistance = 50f.dip2px()

    enum class State{
        OPEN,CLOSE
    }
    /**
     * Read by onLayout to pick the panel's position, so a relayout keeps the panel where the last
     * open or close put it.
     */
    var state : State = State.CLOSE
    lateinit var commentView : View

    private val viewDragHelperCallBack = ViewDragHelperCallBack()
    private val viewDragHelper: ViewDragHelper by lazy {
        ViewDragHelper.create(this, 1.0f, viewDragHelperCallBack)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        Logger.d("onFinishInflate")
        // Index 1 means the layout needs at least two children, and the panel must be the second
        // one.
        commentView = getChildAt(1)
        if (commentView == null) {
            Logger.d("onFinishInflate 1111")
        }
    }

    fun toggleState(){
        if (state == State.CLOSE){
            openDrawer()
        }else{
            closeDrawer()
        }
    }

    private fun openDrawer(){
        // The target top is height minus the panel height, so the panel's bottom meets this
        // layout's bottom. State changes at once, before the slide ends.
        viewDragHelper.smoothSlideViewTo(commentView, 0, height - commentView.measuredHeight)
        state = State.OPEN
        invalidate()
    }


    private fun closeDrawer(){
        viewDragHelper.smoothSlideViewTo(commentView, 0, height)
        state = State.CLOSE
        invalidate()
    }

    override fun computeScroll() {
        super.computeScroll()
        // Each call moves the slide started by smoothSlideViewTo one step further, and
        // invalidating again schedules the next call until settling is done.
        if (viewDragHelper.continueSettling(true)) {
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val onInterceptTouchEvent = viewDragHelper.shouldInterceptTouchEvent(ev)
        Logger.d("onInterceptTouchEvent drawer Intercept = $onInterceptTouchEvent")
        return onInterceptTouchEvent
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Logger.d("onTouchEvent drawer")
        viewDragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move
        // and the release.
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, left, top, right, bottom)
        Logger.d("onFinishInflate onLayout")
        Logger.t(TAG).d("height = $height menuHeight = ${commentView.measuredHeight}")
        if (this::commentView.isInitialized) {
            if (state == State.OPEN){
                // Open means the panel is bottom-aligned: with height 1000 and a panel of 600, the
                // top is 400.
                commentView.layout(0, measuredHeight - commentView.measuredHeight, commentView.measuredWidth, measuredHeight)
            }else{
                // Closed means the panel is laid out from the bottom edge downward, outside the
                // visible area.
                commentView.layout(0, measuredHeight, commentView.measuredWidth, measuredHeight + commentView.measuredHeight)
            }
        }
    }

    var dismissListener: (()->Unit)? = null

    fun setOnDismissListener(listener: (()->Unit)?) {
        dismissListener = listener
    }

    private inner class ViewDragHelperCallBack : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Only the panel can be captured, so drags that start on any other child are ignored.
            return child == commentView
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            Logger.t(TAG).d("clampViewPositionVertical top = $top dy = $dy")
            // Clamps the top between fully open and fully closed: with height 1000 and a panel of
            // 600, a top of 300 becomes 400 and a top of 1200 becomes 1000.
            return min(max(height - commentView.measuredHeight, top), height)
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return 0
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            super.onViewPositionChanged(changedView, left, top, dx, dy)
            Logger.t(TAG).d("onViewPositionChanged top = $top")
        }

        override fun onViewDragStateChanged(mState: Int) {
            super.onViewDragStateChanged(mState)
            Logger.t(TAG).d("onViewDragStateChanged state = $mState")
            if (mState == ViewDragHelper.STATE_IDLE){
                // The panel closes if less than two thirds of it is showing. With height 1000 and
                // a panel of 600 the threshold is 600, so a top of 650 closes and a top of 550
                // opens.
                if (commentView.top > (height - commentView.measuredHeight * 2 / 3)){
                    closeDrawer()
                }else{
                    openDrawer()
                }
                // The dismiss listener runs only if the panel already rests at the closed top when
                // the helper turns idle.
                if (commentView.top == height){
                    state = State.CLOSE
                    val dismiss = dismissListener
                    dismiss?.invoke()
                }else if(commentView.top == (height - commentView.measuredHeight)){
                    state = State.OPEN
                }
            }
        }


        override fun getViewVerticalDragRange(child: View): Int {
            return child.top
        }


        override fun getViewVerticalDragRange(child: View, y: Int, dy: Int): Int {
            // Gives back the child's top only when the list check passes, and 0 otherwise.
            if (checkRecyclerIsTop(dy)){
                return child.top
            }
            return 0
        }


        fun checkRecyclerIsTop(dy : Int): Boolean{
            val recyclerView = tryFindRecyclerView(commentView)
            if (recyclerView != null ){
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager){
                    // With no list, or a layout manager other than LinearLayoutManager, the check
                    // gives false.
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // The list shows its first item, is not scrolling, and the finger moves down
                    if (firstVisibleItemPosition == 0
                        && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
                        && dy > 0){
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Searches the panel's views for the comment list (rv_comment_list); null if none is there.
         */
        fun tryFindRecyclerView(parent : View) : RecyclerView?{
            return parent.findViewById(R.id.rv_comment_list)
        }

    }
}
