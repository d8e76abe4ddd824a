/*
 * Wraps a video view (video_exo) in a player widget with play/pause, a seek bar, a fullscreen
 * toggle, a delayed loading spinner, and error and mobile-network overlays. Event streams from
 * video_exo (complete, error, loading change, ready) are subscribed in init and drive most UI
 * state. Each ready event sizes the view, builds the progress animator and starts two
 * ValueAnimators used as timers: progressEngine ticks refresh the time label and seek bar, and
 * controllerEngine hides the controls after 5 seconds. The flags isTouchSeek, isTouchBeforePause
 * and isUserPaused carry state across a seek or pause, so that the next ready event or onResume
 * restores the right play state. onDestroy ends both animators, clears the subscriptions and
 * releases the video view, so it belongs at the end of the widget's life.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.pressTextColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.select
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.utils.imageloader.BlurTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsFullScreenVideoActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observables.ConnectableObservable

import kotlinx.android.synthetic.main.layout_full_screen_mediaplayer.view.*

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * Acts as its own seek-bar listener, registered in init, so a drag pauses playback and the ready
 * event that follows the seek restores the state from before the drag.
 */
class FullScreenMediaPlayer : ConstraintLayout, SeekBar.OnSeekBarChangeListener {

    /**
     * Called with the new visibility on every setControllerVisible call, which includes each
     * start, end or cancel of controllerEngine.
     */
    var onControllerVisibleChange: ((Boolean) -> Unit)? = null

    var onEnd: (() -> Unit)? = null

    /**
     * Called only from a ready event whose current position is 0, which is the first ready after
     * loading a source.
     */
    var onReady: ((width: Int, height: Int) -> Unit)? = null

    private lateinit var containerView: View

    /**
     * Flipped only by toggleFullscreen, and only for landscape videos; tryFitVideoSize reads it to
     * choose between MATCH_CONSTRAINT and a computed height.
     */
    private var isFullScreen: Boolean = false

    /**
     * Set when a seek drag ends and consumed by the next ready event. While it is true,
     * tryFitVideoSize leaves the layout alone. A completion event also clears it.
     */
    private var isTouchSeek = false

    /**
     * Whether playback was already paused when the seek drag began; if so, the ready event after
     * the seek pauses again.
     */
    private var isTouchBeforePause = false

    /**
     * Set only when the user pauses through the play button and cleared by start; it stops
     * onResume from restarting playback.
     */
    private var isUserPaused = false

    /**
     * Holds the pending one-second loading timer, so that hiding the loading view can cancel it
     * before the spinner appears.
     */
    private var loadingDisposable: Disposable? = null

    private val TAG = "FullScreenMediaPlayer"

    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    private var fullScreenFunction: ((isFullScreen: Boolean) -> Unit)? = null

    /**
     * A true result from isTooFast makes toggleFullscreen return without doing anything, which
     * drops rapid repeated taps.
     */
    private val tooFastChecker:TooFastChecker by lazy {
        TooFastChecker()
    }
    /**
     *  控制播放进度
     */
    private var progressEngine: ValueAnimator? = null

    /**
     *  控制UI显示与隐藏，engineEnd后播放暂停控件隐藏
     */
    private val controllerEngine: ValueAnimator by lazy {
        // Only the 5000 ms duration matters, because the animated value is never read. Start shows
        // the controls, and end or cancel hides them, so the controls hide 5 seconds after the
        // last start.
        ValueAnimator.ofInt(3).setDuration(5000).apply {
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationStart(animation: Animator) {
                    setControllerVisible(true)
                }
            })
        }
    }

    private var pullDownBack: (() -> Unit)? = null

    /**
     * Each connect() subscribes to a one-second timer. doOnSubscribe stores the disposable for
     * later cancellation, and the spinner appears only if loading lasts past that second.
     */
    private val loadingPublisher: ConnectableObservable<Long> by lazy {
        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    compositeDisposable.add(it)
                    loadingDisposable = it
                }
                .doOnNext { loading_view.setVisible(true) }
                .publish()
    }

    /**
     * Stays empty when no cover is set; the same URL feeds both the blurred background and the
     * cover shown at the end of playback.
     */
    private var cover: String = ""

    fun setCover(url: String?) {
        cover = url ?: ""
    }

    /**
     * A null URL is ignored. Otherwise loading is requested, and it is hidden again by a false
     * loading-change event or by an error.
     */
    fun setVideoUrl(url: Uri?) {
        url?.let {
            video_exo.setDataSource(it)
            loadingVisible(true)
        }
    }

    fun isFullScreen() = isFullScreen

    constructor(ctx: Context) : super(ctx) {
        init()
    }

    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr) {
        init()
    }

    constructor(ctx: Context, attr: AttributeSet, defStyleAttr: Int) : super(ctx, attr, defStyleAttr) {
        init()
    }

    /**
     * Inflates the layout into this view, so the synthetic view properties resolve against it; the
     * video stays hidden until the first ready event.
     */
    private fun init() {
        containerView = LayoutInflater.from(context).inflate(R.layout.layout_full_screen_mediaplayer, this)

        video_exo.setVisible(false)

        tv_full_screen_error.round(2f, 0, 1f, strokeColor = Color.WHITE)
        tv_full_screen_error.pressTextColor(Color.WHITE, "#323232".parseColor())
        tv_full_screen_error.click {
            full_screen_error_layout.setVisible(false)
            video_exo.reTry()
        }

        // In this class isSelected true on iv_control_play marks a paused or finished state;
        // togglePlay branches on it.
        iv_control_play.clickSelect(R.drawable.ic_pause_small, R.drawable.ic_play_small) { togglePlay() }

        tv_keep_play.round(5f, 0, 1f, strokeColor = Color.WHITE)
        // Sets a static flag, so judgeMobileNet stops prompting from then on.
        tv_keep_play.click {
            AbsFullScreenVideoActivity.mobileNetYes = true
            mobile_net_layout.setVisible(false)
            start()
        }

        iv_fullscreen.clickSelect(R.drawable.ic_fullscreen, R.drawable.ic_shrink) {
            toggleFullscreen()
        }

        click {
            toggleController()
        }

        iv_fullscreen_pull.select(R.drawable.ic_pull_down, R.drawable.ic_fullscreen_back)

        iv_fullscreen_pull.click {
            pullDownBack?.invoke()
        }

        full_screen_seekBar.setOnSeekBarChangeListener(this)

        // At completion both engines are ended. Ending controllerEngine fires its hide callback,
        // so setControllerVisible(true) must come after it to leave the controls showing.
        compositeDisposable += video_exo.onComplete()
                .subscribe {
                    iv_control_play.isSelected = true

                    iv_full_video_cover.setVisible(true)

                    isTouchSeek = false

                    onEnd?.invoke()

                    progressEngine?.end()

                    controllerEngine.end()

                    setControllerVisible(true)
                }

        compositeDisposable += video_exo.onError()
                .subscribe {
                    loadingVisible(false)

                    toastS(R.string.loading_error)

                    full_screen_error_layout.setVisible(true)
                }

        compositeDisposable += video_exo.onLoadingChange()
                .subscribe {
                    Logger.t(TAG).d("onLoadingChange :$it ")
                    loadingVisible(it)
                }

        // Ready fires on the first load and after each seek. At position 0, the button's current
        // paused state is kept, the size is reported and the video is revealed; at any other
        // position the earlier pause is not carried over.
        compositeDisposable += video_exo.onReady()
                .subscribe {
                    Logger.t(TAG).d(" onReady :${video_exo.getCurrentTime()}")
                    val isLastPause: Boolean
                    if (video_exo.getCurrentTime() == 0) {
                        isLastPause = iv_control_play.isSelected

                        onReady?.invoke(video_exo.videoWidth, video_exo.videoHeight)

                        video_exo.setVisible(true)
                    } else {
                        isLastPause = false
                    }

                    // After a seek the button shows paused only if it was paused before the drag.
                    // In every other case it shows playing.
                    iv_control_play.isSelected = isTouchSeek && isTouchBeforePause

                    full_screen_seekBar.max = video_exo.duration.toInt()

                    prepareProgressEngine(video_exo.duration.toInt())

                    Logger.t(TAG).d(" width ${video_exo.videoWidth} height: ${video_exo.videoHeight} ")

                    tryFitVideoSize()

                    loadCover()

                    iv_fullscreen.setVisible(video_exo.videoHeight < video_exo.videoWidth)

                    // startEngine restarts the controller countdown and resets the seek bar to 0
                    // until the next progress tick.
                    startEngine()

                    // The 100 ms delayed pause runs after a seek that began while paused, or on a
                    // first load while the button was paused.
                    if (isTouchSeek) {
                        if (isTouchBeforePause) {
                            postDelayed({ onPause() }, 100)
                        }
                        isTouchSeek = false
                    } else {
                        if (isLastPause) {
                            postDelayed({ onPause() }, 100)
                        }
                    }
                }
    }

    private fun toggleFullscreen() {
        if (tooFastChecker.isTooFast()){
            return
        }
        // Fullscreen applies only to landscape videos of known size; portrait or unsized videos
        // leave every state unchanged.
        if (video_exo.videoWidth != 0 && video_exo.videoHeight != 0 &&
                video_exo.videoWidth > video_exo.videoHeight) {
            isFullScreen = isFullScreen.not()

            tryFitVideoSize()

            fullScreenFunction?.invoke(isFullScreen)

            iv_fullscreen_pull.isSelected = isFullScreen
        }
    }

    private fun togglePlay() {
        if (iv_control_play.isSelected) {
            isUserPaused = true
            onPause()
        } else {
            start()
        }
    }

    /**
     * The top and bottom shadows are shown only for portrait videos. Setting scaleY to -1 also
     * draws the blurred background flipped vertically.
     */
    private fun loadCover() {
        val isVerticalVideo = video_exo.videoHeight > video_exo.videoWidth

        setVisible(isVerticalVideo, iv_top_shadow, iv_bottom_shadow)

        // a scaleY of -1 means the blurred background has already been loaded
        if (img_full_screen_media_bg.scaleY == -1f) {
            return
        }

        context.loadImage(cover, img_full_screen_media_bg, option = {
            it.transform(BlurTransformation(30, 4,
                    RectF(0.25f, 0f, 0.5f, 1f)))
        })

        img_full_screen_media_bg.scaleY = -1f

        context.loadImage(cover, iv_full_video_cover)
    }

    private fun tryFitVideoSize() {
        // Skipped while a seek is pending, so the ready event that follows a seek does not
        // re-layout the view.
        if (isTouchSeek) {
            return
        }

        val params = video_exo.layoutParams as ConstraintLayout.LayoutParams

        params.height = if (isFullScreen) {
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        } else {
            ViewUtils.computeDistanceWithPhoneRealWidth(video_exo.videoWidth, video_exo.videoHeight)
        }

        Logger.t(TAG).d(" tryFitVideoSize ${params.height}: ")

        video_exo.layoutParams = params
    }

    /**
     * Built once with a fixed 10,000,000 ms run. Its value is never read; each update only polls
     * video_exo through updateTime.
     */
    private fun prepareProgressEngine(duration: Int) {
        if (progressEngine != null) {
            return
        }

        progressEngine = ValueAnimator.ofInt(0, duration).apply {
            setDuration(10000000L)

            interpolator = LinearInterpolator()

            addUpdateListener {
                updateTime()
            }
        }
    }

    /**
     * Example: a total of 125000 ms gives 2 minutes and 5 seconds, shown as "02:05". Minutes above
     * 99 print with more digits.
     */
    private fun updateTime() {
        val currentTime = video_exo.getCurrentTime()

        val totalTime = video_exo.duration

        val totalMinute = totalTime / 1000 / 60
        val totalSecond = totalTime / 1000 % 60
        val totalTimeStr = DecimalFormat("00").format(totalMinute) + ":" + DecimalFormat("00").format(totalSecond)

        val currentMinute = currentTime / 1000 / 60
        val currentSecond = currentTime / 1000 % 60
        val currentTimeStr = DecimalFormat("00").format(currentMinute) + ":" + DecimalFormat("00").format(currentSecond)

        tv_time.text = "$currentTimeStr/$totalTimeStr"

        full_screen_seekBar.progress = currentTime.toInt()

        // Runs on every animation frame, so a network change is picked up while playing.
        judgeMobileNet()
    }

    fun start() {
        isUserPaused = false
        iv_control_play.isSelected = false

        iv_full_video_cover.setVisible(false)

        video_exo.start()

        startEngine()
    }

    private fun startEngine() {
        controllerEngine.start()
        full_screen_seekBar.progress = 0
        progressEngine?.start()
    }

    /**
     * A stopped progress engine makes this a no-op. When the engine is null, the null-safe
     * comparison is false, so pausing still proceeds.
     */
    fun onPause() {
        Logger.t(TAG).d(" onPause: ")
        if (progressEngine?.isRunning == false) {
            return
        }
        video_exo.pause()
        iv_control_play.isSelected = true
        progressEngine?.pause()
    }

    fun onResume() {
        if (video_exo.isPlaying) {
            return
        }
        if (full_screen_error_layout.visibility == View.VISIBLE) {
            return
        }
        // A stopped progress engine means playback ended, and a pause chosen by the user is
        // tracked separately, so resuming the host restarts neither.
        if (progressEngine?.isRunning == false || isUserPaused) {
            return
        }
        // Restarts only when the video view reports itself paused.
        if (video_exo.isPaused) {
            start()
        }
    }

    /**
     * The bottom controller and pull button always follow the visibility. The shadows follow it
     * only for portrait or square videos, so for a 1920x1080 video they stay as loadCover set
     * them.
     */
    private fun setControllerVisible(visible: Boolean) {
        setVisible(visible, bottom_controller, iv_fullscreen_pull)
        onControllerVisibleChange?.invoke(visible)
        if (video_exo.videoHeight < video_exo.videoWidth) {
            return
        }
        setVisible(visible, iv_top_shadow, iv_bottom_shadow)
    }

    /**
     * end() fires the hide callback. start() fires the show callback and restarts the 5-second
     * countdown.
     */
    private fun toggleController() {
        if (bottom_controller.visibility == View.VISIBLE) {
            controllerEngine.end()
        } else {
            controllerEngine.start()
        }
    }

    fun setPullDown(pullDown: () -> Unit) {
        pullDownBack = pullDown
    }

    /**
     * Showing is delayed through the connectable timer. Hiding cancels any pending timer and hides
     * the view at once.
     */
    private fun loadingVisible(visible: Boolean) {
        if (visible) {
            loadingDisposable = loadingPublisher.connect()
        } else {
            loadingDisposable?.dispose()
            loading_view.setVisible(visible)
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    /**
     * Ignored until the video size is known. It pauses playback and freezes the controller
     * countdown so the controls stay up during the drag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        if (video_exo.videoWidth == 0 || video_exo.videoHeight == 0) {
            return
        }
        isTouchBeforePause = iv_control_play.isSelected
        onPause()
        controllerEngine.pause()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (video_exo.videoWidth == 0 || video_exo.videoHeight == 0) {
            return
        }

        if (seekBar != null) {
            // The seek bar max is the duration in ms, set on ready, so progress is a position in
            // ms.
            video_exo.seekTo(seekBar.progress.toLong())

            progressEngine?.apply {
                // Scales the seek fraction onto the animator's own duration. Example: progress
                // 30000 of max 120000 on a 10,000,000 ms animator gives a play time of 2,500,000.
                val currentTime = duration * seekBar.progress / seekBar.max
                currentPlayTime = currentTime
            }
        }

        isTouchSeek = true
    }

    fun setOnFullScreenChangeSize(function: (isFullScreen: Boolean) -> Unit) {
        this.fullScreenFunction = function
    }

    fun onDestroy() {
        // removeAllUpdateListeners does not remove controllerEngine's AnimatorListener, so end()
        // there still hides the controls and calls onControllerVisibleChange.
        progressEngine?.removeAllUpdateListeners()
        progressEngine?.end()
        progressEngine = null

        controllerEngine.removeAllUpdateListeners()
        controllerEngine.end()

        // clear() disposes the current subscriptions but leaves the container usable.
        compositeDisposable.clear()

        video_exo.release()
    }

    /**
     * Once the static flag is set, this returns at once. Otherwise any connection that is not
     * Wi-Fi shows the prompt and pauses 100 ms later, again on each progress tick.
     */
    private fun judgeMobileNet() {
        if (AbsFullScreenVideoActivity.mobileNetYes) {
            return
        }
        val isUseMobile = NetworkUtils.isWifiConnected().not()

        mobile_net_layout.setVisible(isUseMobile)

        if (isUseMobile) {
            postDelayed({ onPause() }, 100)
        }
    }

    /**
     * Returns true and leaves fullscreen when the back press is consumed, and false when not in
     * fullscreen.
     */
    fun handleBackPressed(): Boolean {
        return if (isFullScreen) {
            toggleFullscreen()
            iv_fullscreen.isSelected = false
            true
        } else false
    }

}
