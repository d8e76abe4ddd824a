/*
 * Plays a Lottie asset once in the given view. The view is shown when the animation starts and
 * hidden when it ends or is cancelled. Images the animation refers to are read from the "images/"
 * asset folder.
 */
package com.jalvetec.smartoon.utils

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import com.jalvetec.smartoon.ui.common.setVisible

class LottieLoadHelper {

    companion object {
        fun loadLottie(view: LottieAnimationView, lottieName: String) {
            view.imageAssetsFolder = "images/"
            view.setAnimation(lottieName)
            // A repeat count of 0 gives a single pass, so onAnimationEnd fires and hides the view.
            view.repeatCount = 0
            view.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    view.setVisible(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    view.setVisible(false)
                }

                override fun onAnimationStart(animation: Animator) {
                    view.setVisible(true)
                }

            })
            view.playAnimation()
        }
    }
}
