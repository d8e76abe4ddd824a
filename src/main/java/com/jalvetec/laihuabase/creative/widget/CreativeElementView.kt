/*
 * Shows a Sprite through a SpriteRenderer and plays timed enter, stay or exit animations by
 * driving a progress value from 0 to 1. setElement creates or refreshes the renderer and redraws
 * once its preload finishes. playAnimation builds a linear ValueAnimator whose updates set
 * progress, and each set invalidates the view, so onDraw calls the renderer method that matches
 * currentAnimType. The start and end of an animation post show or hide events on RxBus. After an
 * enter, stay or exit animation ends or is cancelled, the view preloads and settles in STAY at
 * progress 0.5.
 */
package com.jalvetec.laihuabase.creative.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.orhanobut.logger.Logger
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class CreativeElementView : View {
    /**
     * Picks the renderer method that onDraw calls and the duration that playAnimation applies.
     */
    enum class AnimType {
        NONE,
        ENTER,
        EXIT,
        STAY
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    internal var spriteRenderer: SpriteRenderer? = null
    internal lateinit var animator : ValueAnimator
    var mSprite : Sprite? = null
    /**
     * Position from 0 to 1 passed to the renderer; the setter invalidates, so every assignment
     * schedules a redraw.
     */
    var progress : Float = 1.0f
    set(value) {
        field = value
        invalidate()
    }
    var currentAnimType: AnimType = AnimType.NONE

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when(currentAnimType) {
            AnimType.NONE -> spriteRenderer?.render(progress, canvas)
            AnimType.STAY -> spriteRenderer?.renderStay(progress, canvas)
            AnimType.ENTER -> spriteRenderer?.renderEnter(progress, canvas)
            AnimType.EXIT -> spriteRenderer?.renderExit(progress, canvas)
        }

    }

    /**
     * Preloads at progress 0 in static mode and redraws when done; mSprite is assigned afterwards,
     * so updateRenderer compares against the previous sprite.
     */
    fun setElement(sprite: Sprite) {
        updateRenderer(sprite) {
            invalidate()
        }
        mSprite = sprite
    }

    private fun updateRenderer(sprite: Sprite, progress: Float = 0f, staticMode : Boolean = true, callback: (() -> Unit)? = null) {
        // For the same sprite with an existing renderer, its info is refreshed in place; otherwise
        // the old renderer is released and a new one is built.
        if (spriteRenderer != null && mSprite == sprite) {
            spriteRenderer?.updateInfo()
        } else {
            spriteRenderer?.release()
            spriteRenderer = SpriteRenderer(sprite)
        }
        // The callback runs only when preload completes; errors are just logged, and no redraw
        // follows them.
        spriteRenderer?.preLoad(progress, staticMode)?.subscribe(Action {
            callback?.invoke()
        }, Consumer {
            Logger.e(it,"pre load error")
        })
    }

    /**
     * Cancels any running animation first, so its listeners cannot reset state. Progress goes back
     * to 1.0 right away, before the preload completes. If mSprite is null, the renderer is left
     * alone.
     */
    fun updateRenderer(progress: Float = 0f, staticMode : Boolean = true,  callback: (() -> Unit)? = null) {
        cancelAnim()
        mSprite?.let{ updateRenderer(it, progress, staticMode, callback) }
        this.progress = 1.0f
    }

    fun endAnimation() {
        // end() rather than cancel() runs onAnimationEnd, so the end events are posted and the
        // view settles in STAY.
        if (spriteRenderer != null && ::animator.isInitialized) animator.end()
    }

    fun playAnimation(animType: AnimType) {
        // Does nothing until a renderer exists.
        spriteRenderer?.let {
            this.currentAnimType = animType
            cancelAnim()
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = when(animType) {
                    AnimType.NONE -> 0
                    // Durations come from the renderer; NONE gets zero, so that animator finishes
                    // at once.
                    AnimType.STAY -> it.animationDuration.toLong()
                    AnimType.ENTER -> it.enterAnimationDuration.toLong()
                    AnimType.EXIT -> it.exitAnimationDuration.toLong()
                }
                interpolator = LinearInterpolator()
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                // Posts SHOW and a second event, then clears isFirstAdd, so later starts of this
                // sprite hide the controls.
                override fun onAnimationEnd(animation: Animator) {
                    mSprite?.let { sprite ->
                        RxBus.getDefault().send(ValueOf.ControllViewStatus.SHOW)
                        RxBus.getDefault().send(1829)
                        sprite.localData.apply { isFirstAdd = false }
                    }
                    resetAnim(animType)
                }

                override fun onAnimationCancel(animation: Animator) {
                    resetAnim(animType)
                }

                override fun onAnimationStart(animation: Animator) {
                    // Controls are hidden while the animation runs, except on the sprite's first
                    // add, when they stay shown.
                    mSprite?.let { sprite ->
                        if (!sprite.localData.isFirstAdd) {
                            RxBus.getDefault().send(ValueOf.ControllViewStatus.HIDE)
                        } else {
                            RxBus.getDefault().send(ValueOf.ControllViewStatus.SHOW)
                        }
                    }
                }
            })
            animator.addUpdateListener {
                when (animType) {
                    CreativeElementView.AnimType.ENTER, CreativeElementView.AnimType.EXIT -> progress =
                        it.animatedFraction
                    // Each frame preloads its fraction in non-static mode. Progress is applied
                    // only if the animator is still running when the preload completes, so late
                    // completions cannot overwrite the 0.5 set by resetAnim.
                    CreativeElementView.AnimType.STAY -> {
                        val anim = it
                        val fraction = it.animatedFraction
                        spriteRenderer?.preLoad(fraction, false)
                            ?.subscribe(Action {
                                if (anim.isRunning) progress = fraction
                            }, Consumer {
                                Logger.e(it,"pre load error")
                            })
                    }
                    else -> {}
                }
            }
            animator.start()
        }
    }

    /**
     * Preloads the midpoint 0.5 in static mode, then switches to STAY at 0.5; NONE leaves the
     * state unchanged.
     */
    private fun resetAnim(animType: AnimType) {
        when(animType) {
            CreativeElementView.AnimType.STAY, CreativeElementView.AnimType.ENTER,
            CreativeElementView.AnimType.EXIT -> spriteRenderer?.preLoad(0.5f, true)
                ?.subscribe(Action {
                    currentAnimType = AnimType.STAY
                    progress = 0.5f
                }, Consumer {
                    Logger.e(it,"pre load error")
                })
            else -> {}
        }
    }

    private fun cancelAnim() {
        // Needed because the lateinit animator stays unset until the first playAnimation.
        // Listeners are removed before cancel, so a replaced animator never triggers resetAnim.
        if (::animator.isInitialized) {
            animator.apply {
                removeAllListeners()
                removeAllUpdateListeners()
                cancel()
            }
        }
    }

}
