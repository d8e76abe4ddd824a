/*
 * Base for animations that wrap a single Animator a subclass assigns. Every control method and
 * state getter goes through animator!!, so each throws until the subclass has set it. The with*
 * methods store a callback, replacing any earlier one, and return this for chaining; only a
 * subclass listener runs them.
 */
package com.jalvetec.laihuabase.creative.effect

import android.animation.Animator

import com.jalvetec.laihuabase.constants.ValueOf

abstract class BaseAnimation {
    protected val tag: String? = javaClass.simpleName
    var animator: Animator? = null
        protected set

    protected var startRunnable: Runnable? = null
    protected var pauseRunnable: Runnable? = null

    protected var endRunnable: Runnable? = null

    protected var resumeRunnable: Runnable? = null

    /**
     * The initializer writes the field directly, so the setter and its animator access run only on
     * later assignments.
     */
    var duration = ValueOf.TemplateDefault.enterAnimationTime
        get() = field
        set(duration) {
            field = duration
            // Scales by 100, e.g. duration 15 gives an Animator duration of 1500 ms.
            animator!!.duration = (field * 100).toLong()
        }

    var animatorType = ValueOf.ElementsAniType.typeIn
        protected set

    val isRunning: Boolean
        get() = animator!!.isRunning
    val isStarted: Boolean
        get() = animator!!.isStarted
    val isPaused: Boolean
        get() = animator!!.isPaused

    fun start() {
        animator!!.start()
    }

    fun pause() {
        animator!!.pause()
    }

    fun resume() {
        animator!!.resume()
    }

    fun cancel() {
        animator!!.cancel()
    }

    fun end() {
        animator!!.end()
    }

    fun withEnd(runnable: Runnable): BaseAnimation {
        endRunnable = runnable
        return this
    }

    fun withStart(runnable: Runnable): BaseAnimation {
        startRunnable = runnable
        return this
    }

    fun withPause(runnable: Runnable): BaseAnimation {
        pauseRunnable = runnable
        return this
    }

    fun withResume(runnable: Runnable): BaseAnimation {
        resumeRunnable = runnable
        return this
    }

}
