/*
 * Slides a CreativeBaseView along X from a start offset to 0 through an ObjectAnimator on the
 * view's translationalAnimationX property. The listener puts the view in TRANSLATIONAL type with
 * editing off at start and back to SHOW at end, running the stored start and end callbacks.
 */
package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.RectF

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.base.CreativeBaseView

class RightInOutAnimation(private val baseView: CreativeBaseView, private val mRectf: RectF) : BaseAnimation() {
    private val TAG = RightInOutAnimation::class.java.simpleName
    var listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            baseView.setType(CreativeBaseView.Type.TRANSLATIONAL)
            baseView.setEdit(false)
            if (null != startRunnable) {
                startRunnable!!.run()
            }
        }

        override fun onAnimationEnd(animator: Animator) {
            baseView.setType(CreativeBaseView.Type.SHOW)
            if (null != endRunnable) {
                endRunnable!!.run()
            }
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationCancel(animator: Animator) {
            baseView.translationX = mRectf.left
            baseView.translationY = mRectf.top
            // Y returns to the rect's top while X takes the negated value the animator had
            // reached.
            val value = (animator as ObjectAnimator).animatedValue as Float
            baseView.translationX = -value
        }
    }
    /**
     * right minus width is the rect's left, so with screen width 1080 and left 100 this is 980.
     */
    private val start = ViewUtils.screenWidth - (mRectf.right - mRectf.width())

    init {
        animator = ObjectAnimator.ofFloat(baseView, "translationalAnimationX", start, 0f)
        animator?.addListener(listener)
    }
}
