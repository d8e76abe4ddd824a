/*
 * Slides the first two children of a ConstraintLayout vertically together, either animated or
 * snapped. onFinishInflate caches the children, and onLayout stacks the second directly below the
 * first at y=0. setState cancels any running animator, then hide() animates topChild.top toward 0
 * (STATE_HIDE) or show() animates it toward -childHeight (STATE_SHOW). Each frame moves both
 * children by the gap between the animated value and the current top, so the offsets stay
 * relative. restoreState snaps to a stored AnimItemWrapper state without animation.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.jalvetec.framework.utils.function.dip2px
import com.orhanobut.logger.Logger

/**
 * STATE_HIDE keeps the children at their laid-out position, and STATE_SHOW shifts both up by
 * childHeight.
 */
const val STATE_HIDE = 1
const val STATE_SHOW = 0

class AnimTypeItemLayout @JvmOverloads constructor(ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0):ConstraintLayout(ctx, attributeSet, defStyle){
    private lateinit var topChild: View
    private lateinit var bottomChild: View
    /**
     * Fixed shift distance for STATE_SHOW, taken from dip2px(40f) rather than from a measured
     * child.
     */
    private var childHeight = dip2px(40f).toFloat()
    /**
     * Target state: setState writes it as soon as an animation starts, and the listeners write it
     * again when the animation ends or is cancelled.
     */
    private var state = STATE_HIDE
    private var animator: ValueAnimator? = null

    private fun cancelAnim(){
        // 说明当前正在变化
        animator?.also {
            // Cancelling fires the animator's onAnimationCancel, which snaps the children to that
            // animation's end position, and only then is the reference dropped.
            if (it.isRunning) {
                it.cancel()
                animator = null
            }
        }
    }

    fun setState(state: Int, pos: Int){
        // Cancelling first makes a half-done animation finish in place, so the new one starts from
        // the snapped top; e.g. a hide cut off midway snaps to 0, then show() runs from 0 to
        // -childHeight.
        cancelAnim()
        if (state == STATE_HIDE) {
            hide(pos)
        } else {
            show(pos)
        }
        this.state = state
    }

    private fun hide(pos: Int){
        Logger.d("AnimTypeItemLayout hide pos = $pos")
        // Returns early when already hidden, including when the cancel in setState has just
        // snapped a running hide to its end.
        if (state == STATE_HIDE) return
        cancelAnim()
        animator = ValueAnimator.ofFloat(topChild.top.toFloat(), 0f).apply {
            duration = 250
            interpolator = AccelerateInterpolator()
            addUpdateListener {
                val offsetY = it.animatedValue as Float
                Logger.d("AnimTypeItemLayout hide pos = $pos offsetY = $offsetY childHeight = $childHeight")
                // offsetTopAndBottom moves by a delta, so the target value becomes a step from the
                // current top; e.g. top -10 and value -25 give an offset of -15.
                offsetView((offsetY - topChild.top).toInt())
            }
            addListener(object : Animator.AnimatorListener{
                override fun onAnimationEnd(animation: Animator) {
                    state = STATE_HIDE
                }
                override fun onAnimationCancel(animation: Animator) {
                    // Snaps to top 0 so an interrupted hide still ends in the hidden position.
                    offsetView(0 - topChild.top)
                    state = STATE_HIDE
                }
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            start()
        }
    }

    private fun show(pos: Int) {
        Logger.d("AnimTypeItemLayout show  pos = $pos")
        if (state == STATE_SHOW) return
        cancelAnim()
        var offsetY: Float
        // Starts from wherever the top child is now, so a partly offset view continues instead of
        // jumping.
        animator = ValueAnimator.ofFloat(topChild.top.toFloat(), -childHeight).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                offsetY = it.animatedValue as Float
                Logger.d("AnimTypeItemLayout show  pos = $pos offsetY = $offsetY childHeight = $childHeight")
                offsetView((offsetY - topChild.top).toInt())
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    state = STATE_SHOW
                }
                override fun onAnimationCancel(animation: Animator) {
                    // Snaps to -childHeight so an interrupted show still ends fully shifted.
                    offsetView((-childHeight - topChild.top).toInt())
                    state = STATE_SHOW
                }
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            start()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Child order matters: index 0 is the view whose top drives every animation and restore.
        topChild = getChildAt(0)
        bottomChild = getChildAt(1)
    }

    private fun offsetView(offsetY: Int) {
        // Both children get the same delta, so the second stays directly below the first.
        val topChildIn = getChildAt(0)
        val bottomChildIn = getChildAt(1)
        ViewCompat.offsetTopAndBottom(topChildIn, offsetY)
        ViewCompat.offsetTopAndBottom(bottomChildIn, offsetY)
    }

    /**
     * Ignores the given bounds and any current offset, placing both children as in STATE_HIDE; a
     * re-layout therefore clears a STATE_SHOW shift until restoreState or an animation applies it
     * again.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val topChildIn = getChildAt(0)
        val bottomChildIn = getChildAt(1)
        val left = 0
        val top = 0
        val right = left + topChildIn.measuredWidth
        val bottom = top + topChildIn.measuredHeight
        Logger.d("topChild left = $left top = $top right =$right bottom =$bottom")
        topChildIn.layout(left, top, right, bottom)
        bottomChildIn.layout(left, bottom, right, bottom + bottomChildIn.measuredHeight)
    }

    /**
     * Snaps without animation, measuring the offset from the current top so it lands correctly
     * whatever the present shift is.
     */
    fun restoreState(it: AnimItemWrapper) {
        if (it.state == STATE_HIDE) {
            offsetView((0 - topChild.top))
        } else {
            offsetView(((-childHeight) - topChild.top).toInt())
        }
        state = it.state
    }

}
