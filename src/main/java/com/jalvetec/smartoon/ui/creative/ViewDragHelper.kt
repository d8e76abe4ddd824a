package com.jalvetec.smartoon.ui.creative

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

// androidx's ViewDragHelper, whose Callback is also asked the vertical drag range at a move's y and its dy since the down event.
class ViewDragHelper private constructor(parent: ViewGroup, sensitivity: Float, private val callback: Callback) {

    abstract class Callback : androidx.customview.widget.ViewDragHelper.Callback() {
        open fun getViewVerticalDragRange(child: View, y: Int, dy: Int): Int = getViewVerticalDragRange(child)
    }

    private var y = 0
    private var downY = 0
    private var moving = false

    private val helper = androidx.customview.widget.ViewDragHelper.create(parent, sensitivity, object : androidx.customview.widget.ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = callback.tryCaptureView(child, pointerId)
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = callback.clampViewPositionVertical(child, top, dy)
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) = callback.clampViewPositionHorizontal(child, left, dx)
        override fun onViewDragStateChanged(state: Int) = callback.onViewDragStateChanged(state)
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) =
                callback.onViewPositionChanged(changedView, left, top, dx, dy)
        // A move asks for the range in its touch-slop check and before capturing; a settle asks the one-argument range.
        override fun getViewVerticalDragRange(child: View) =
                if (moving) callback.getViewVerticalDragRange(child, y, y - downY) else callback.getViewVerticalDragRange(child)
    })

    companion object {
        const val STATE_IDLE = androidx.customview.widget.ViewDragHelper.STATE_IDLE

        fun create(parent: ViewGroup, sensitivity: Float, callback: Callback) = ViewDragHelper(parent, sensitivity, callback)
    }

    private fun <T> touch(ev: MotionEvent, handle: () -> T): T {
        y = ev.y.toInt()
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = y
        moving = ev.actionMasked == MotionEvent.ACTION_MOVE
        return handle().also { moving = false }
    }

    fun shouldInterceptTouchEvent(ev: MotionEvent) = touch(ev) { helper.shouldInterceptTouchEvent(ev) }

    fun processTouchEvent(ev: MotionEvent) = touch(ev) { helper.processTouchEvent(ev) }

    fun smoothSlideViewTo(child: View, finalLeft: Int, finalTop: Int) = helper.smoothSlideViewTo(child, finalLeft, finalTop)

    fun continueSettling(deferCallbacks: Boolean) = helper.continueSettling(deferCallbacks)
}
