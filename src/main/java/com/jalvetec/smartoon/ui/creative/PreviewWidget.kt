/*
 * Plays back a template or a single scene inside a View by moving an integer time (ms) with a
 * ValueAnimator and drawing the active renderer on each frame. The globalRenderer and
 * sceneRenderer setters clear each other, so at most one is set, and each swap replaces
 * soundRenderer and duration. Setting time clamps it and, unless a load is already running, starts
 * an asynchronous preload that redraws when done. start() preloads the frame and seeks the sound
 * in parallel, and starts the animator and sound only after both finish. onSizeChanged must run
 * before onDraw, because it builds the watermark helper that onDraw uses.
 */
package com.jalvetec.smartoon.ui.creative

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.creative.renderer.SceneRenderer
import com.jalvetec.laihuabase.creative.renderer.SoundRenderer
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.utils.WatermarkHelper
import com.orhanobut.logger.Logger

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.disposables.Disposable

class PreviewWidget : View {

    /**
     * Assigned only in initMarkwaterHelper, which onSizeChanged calls for a non-empty size, so it
     * must be set before onDraw reads it.
     */
    private lateinit var mWatermarkHelper: WatermarkHelper

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    val TAG = javaClass.simpleName
    /**
     * Clamps to the range 0 to duration: with duration 5000, 6200 becomes 5000 and -3 becomes 0.
     * isEnd is cleared by the raw value, so 6200 leaves it untouched. Values set while a load runs
     * are not dropped; internalPreLoad reloads for the latest time when it finishes.
     */
    var time: Int = 0
        set(value) {
            field = when {
                value < 0 -> 0
                value > duration -> duration
                else -> value
            }
            if (value < duration) {
                isEnd = false
            }
            Logger.d("is loading $isLoading time $field")
            if (!isLoading) {
                internalPreLoad(field).subscribe()
            }
        }
    var duration: Int = 0
    /**
     * A new GlobalRenderer is built only when the model differs from the current one, and null
     * clears it.
     */
    var templateModel: TemplateModel?
        get() = globalRenderer?.model
        set(value) {
            if (globalRenderer?.model != value) {
                globalRenderer = value?.let { GlobalRenderer(value) }
            }
        }

    /**
     * Unlike templateModel, this has no equality check, so assigning the same scene still builds a
     * fresh SceneRenderer.
     */
    var scene: Scene?
        get() = sceneRenderer?.scene
        set(value) {
            sceneRenderer = value?.let { SceneRenderer(value) }
        }

    fun setSinglePreview(model: TemplateModel, scene: Scene) {
        val index = model.scenes.indexOf(scene)
        globalRenderer = GlobalRenderer(model, index)
    }

    /**
     * Example: with duration 4000, setting 0.25 gives time 1000. With duration 0 the getter yields
     * 0f/0, which is NaN.
     */
    var progress: Float
        get() = time * 1.0f / duration
        set(value) {
            time = Math.round(duration * value)
            Logger.d("set time $time")
        }
    var enableSound = true
    var isEnableWatermark: Boolean = false

    // extra vertical scale used when the view is relatively taller than the template resolution
    private var scale = 1f;
    /**
     * Taking a renderer clears sceneRenderer, adopts its duration and rebuilds the sound only when
     * enableSound is true. Clearing it releases the sound.
     */
    var globalRenderer: GlobalRenderer? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null) {
                    sceneRenderer = null
                    duration = value.duration
                    soundRenderer?.release()
                    soundRenderer = null
                    if (enableSound) {
                        soundRenderer = SoundRenderer(value.model)
                    }
                }
                if (value == null) {
                    soundRenderer?.release()
                    soundRenderer = null
                }
            }
        }
    /**
     * Mirrors globalRenderer, but uses the scene's own duration and sound.
     */
    var sceneRenderer: SceneRenderer? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null) {
                    globalRenderer = null
                    duration = value.sceneDuration
                    soundRenderer?.release()
                    soundRenderer = null
                    if (enableSound) {
                        soundRenderer = SoundRenderer(value.scene)
                    }
                }
                if (value == null) {
                    soundRenderer?.release()
                    soundRenderer = null
                }
            }
        }
    private var animator: ValueAnimator? = null
    private var soundRenderer: SoundRenderer? = null
    private var isLoading = false
    private var loadDisposable: Disposable? = null
    var isEnd: Boolean = false
    private var playStateListener: ((Boolean) -> Unit)? = null
    private var timeUpdate: ((Int) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a 1080x1920 view with a 1920x1080 template gives widthScale 0.5625 and
        // heightScale about 1.78, so scale is about 3.16. A view wider than the template keeps
        // scale 1.
        if (w > 0 && h > 0) {
            val size = globalRenderer?.model?.resolution
                    ?: SceneEntitySetMgr.mTemplateModel.resolution
            val widthScale = w.toFloat() / size.width
            val heightScale = h.toFloat() / size.height
            initMarkwaterHelper(w, h)
            scale = if (heightScale > widthScale) {
                heightScale / widthScale
            } else 1f
        }
    }

    fun initMarkwaterHelper(viewWidth: Int, viewHeight: Int) {
        val nickName = AccountMgr.getAccountInfo()?.nickname ?: ""
        mWatermarkHelper = WatermarkHelper(context, SceneEntitySetMgr.mTemplateModel.optimized, viewWidth, viewHeight, nickName, 0.7f)
        mWatermarkHelper.mEnableWaterMark = isEnableWatermark
    }

    override fun onDraw(canvas: Canvas) {
        if (width > 0 && height > 0) {
            Logger.d("onDraw time $time scale $scale")
            // Scales both axes about the top centre, so enlarged content keeps its top edge and
            // overflows left, right and bottom equally.
            canvas.scale(scale, scale, width / 2f, 0f)
            // The setters keep at most one renderer, so whichever is set draws the frame for the
            // current time.
            globalRenderer?.render(time, canvas) ?: sceneRenderer?.render(time, canvas)
            mWatermarkHelper.drawWatermark(canvas)
        }
    }

    /**
     * isLoading is raised at call time, not at subscription. With no renderer the chain completes
     * at once and still redraws.
     */
    fun internalPreLoad(preloadTime: Int): Completable {
        loadDisposable?.dispose()
        isLoading = true
        return (globalRenderer?.preLoad(preloadTime) ?: sceneRenderer?.preLoad(preloadTime)
        ?: Completable.complete())
                .doOnComplete {
                    log("internal pre load complete. load time $preloadTime current time $time")
                    invalidate()
                }.andThen(CompletableSource {
                    // the time may have moved on while loading; load again for the current time
                    if (time != preloadTime) {
                        // Cleared so the nested call's dispose at its start does not dispose the
                        // chain that is running this block.
                        loadDisposable = null
                        internalPreLoad(time).subscribe(it)
                    } else {
                        Completable.complete().subscribe(it)
                    }
                }).doOnSubscribe { disposable ->
                    loadDisposable?.dispose()
                    // Stored so the next internalPreLoad call can dispose this load before
                    // starting its own.
                    loadDisposable = disposable
                }.doFinally {
                    // Runs on completion, error or dispose, so a failed load cannot leave time
                    // setting blocked from preloading.
                    isLoading = false
                }
    }

    fun start(isReset: Boolean = false, isClipContent: Boolean = false, isPlaySound: Boolean = true) {
        if (sceneRenderer != null || globalRenderer != null) {
            animator?.removeAllUpdateListeners()
            animator?.removeAllListeners()
            animator?.cancel()
            var restartTime = duration
            // Without a reset or end, playback continues from the current time to duration.
            if (isEnd || isReset || isClipContent) {
                if (isClipContent) {
                    // Clip mode replays from 0 up to where the playhead was: with time 3000 it
                    // animates 0 to 3000 over 3000 ms.
                    restartTime = time
                    time = 0
                } else {
                    time = 0
                    isEnd = false
                }
            }
            animator = ValueAnimator.ofInt(time, restartTime).let {
                // The span in ms equals the animator duration, so with the linear interpolator
                // time advances one unit per millisecond.
                it.duration = (restartTime - time).toLong()
                it.interpolator = LinearInterpolator()
                it.addUpdateListener { animator ->
                    time = animator.animatedValue as Int
                    Logger.d("time = %d", time)
                    timeUpdate?.invoke(time)
                }
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        // Marks the end so the next start() restarts from 0.
                        isEnd = true
                        soundRenderer?.pause()
                        playStateListener?.invoke(false)
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                    }

                    override fun onAnimationStart(p0: Animator?) {
                        playStateListener?.invoke(true)
                    }

                })
                it
            }
            animator?.let { animator ->
                val preLoad: Completable = internalPreLoad(this.time)
                // The sound is seeked to the time plus the global renderer's startTime, or to the
                // plain time in scene mode.
                val seekComplete = soundRenderer?.seekTo(this.time + (globalRenderer?.startTime
                        ?: 0)) ?: Completable.complete()
                // The frame preload and the sound seek run together; playback begins only when
                // both complete.
                preLoad.mergeWith(seekComplete).subscribe {
                    animator.start()
                    if (isPlaySound) {
                        soundRenderer?.start()
                    }
                }
            }
        }
    }

    /**
     * Renderers are released before being nulled, so a later start() does nothing until a new
     * renderer is assigned.
     */
    fun cancelPreview() {
        animator?.cancel()
        animator = null
        soundRenderer?.release()
        sceneRenderer?.release()
        globalRenderer?.release()
        sceneRenderer = null
        globalRenderer = null
    }

    fun pause() {
        // With no animator this does nothing and no pause is reported. start() later continues
        // from the current time unless isEnd is set.
        animator?.run {
            pause()
            soundRenderer?.pause()
            playStateListener?.invoke(false)
        }
    }

    fun isPlaying(): Boolean {
        // A paused animator still counts as running, so it is checked explicitly.
        return animator?.run {
            isRunning && !isPaused
        } ?: false
    }

    fun updateVolume() {
        soundRenderer?.updateVolume()
    }

    /**
     * The sound renderer is rebuilt without checking enableSound. The template takes precedence
     * over the scene, and with neither set soundRenderer stays null.
     */
    fun updateSound() {
        soundRenderer?.release()
        soundRenderer = null
        // soundRenderer is already null here, so this only pauses the animator and reports the
        // stopped state.
        pause()
        soundRenderer = templateModel?.let {
            SoundRenderer(templateModel!!)
        } ?: scene?.let {
            SoundRenderer(scene!!)
        }
    }

    /**
     * Only one listener is kept; each call replaces the previous one. It receives every animated
     * time value.
     */
    fun onTimeUpdate(action: ((Int) -> Unit)) {
        timeUpdate = action
    }

    /**
     * Only one listener is kept. It gets true when the animation starts and false on pause or end.
     */
    fun onPlayStateChange(playStateChange: (Boolean) -> Unit) {
        playStateListener = playStateChange
    }


    /**
     * Tagged with the class name; used only by log() for preload messages.
     */
    private val printer = Logger.t(javaClass.simpleName)
    private fun log(msg: String) {
        printer.d(msg)
    }
}
