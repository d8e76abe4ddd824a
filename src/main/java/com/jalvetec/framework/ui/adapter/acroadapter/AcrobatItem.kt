/*
 * Serves as the base for row kinds: subclasses give the layout and the binding, while gesture
 * callbacks are stored here. onViewCreate attaches those callbacks to each new row view. They
 * receive the data and position through withData, so a row whose position is gone gets no
 * callback.
 */
package com.jalvetec.framework.ui.adapter.acroadapter

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * One kind of row of an AcrobatAdapter: its layout, which data it takes and how it shows them.
 */
abstract class AcrobatItem<T> {
    private var click: ((T, Int) -> Unit)? = null
    private var doubleTap: ((T, Int) -> Unit)? = null
    private var longPress: ((T, Int) -> Unit)? = null

    abstract fun getResId(): Int

    /**
     * Whether this item shows the data at pos; the adapter takes the first item that does.
     */
    open fun isMeetData(d: T, pos: Int): Boolean = true

    abstract fun showItem(d: T, pos: Int, view: View)

    /**
     * A partial rebind (notifyItemChanged with a payload); by default a full one.
     */
    open fun showItemPayload(d: T, pos: Int, view: View, payloads: List<Any>) = showItem(d, pos, view)

    fun setClick(click: (T, Int) -> Unit) {
        this.click = click
    }

    fun setDoubleTap(doubleTap: (T, Int) -> Unit) {
        this.doubleTap = doubleTap
    }

    fun setLongPress(longPress: (T, Int) -> Unit) {
        this.longPress = longPress
    }

    /**
     * Called once per created row; wires the click and, when set, the double tap (a single tap
     * is then only a click once it cannot become a double tap).
     */
    open fun onViewCreate(parent: ViewGroup, view: View, viewHolder: AcrobatAdapter.AcroViewHolder<T>) {
        // Read once here, so later setClick or setDoubleTap calls do not reach rows already
        // created.
        val onClick = click
        val onDoubleTap = doubleTap
        longPress?.let { onLongPress -> view.setOnLongClickListener { viewHolder.withData(onLongPress); true } }
        // Without a double tap, a plain click listener fires clicks at once. The detector path
        // below delays a click until a double tap is ruled out.
        if (onDoubleTap == null) {
            if (onClick != null) view.setOnClickListener { viewHolder.withData(onClick) }
            return
        }
        val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down keeps the detector receiving the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                onClick?.let { viewHolder.withData(it) }
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                viewHolder.withData(onDoubleTap)
                return true
            }
            override fun onLongPress(e: MotionEvent) {
                // Forwards to the long-click listener set above, if there is one.
                view.performLongClick()
            }
        })
        // The touch listener consumes the gesture, so the view's own click handling does not run
        // on this path.
        view.setOnTouchListener { _, e -> detector.onTouchEvent(e) }
    }
}
