/*
 * A video player control that inflates a layout holding a video view, play and pause buttons, a
 * loading spinner, time labels, a seek bar and a fullscreen button, and drives them from the video
 * view's Rx event streams for error, completion, loading change and ready. A State enum records
 * the playback phase: event handlers and user actions set it, and showController, the seek bar
 * callbacks and isPlaying read it. Two timers run side by side. A ValueAnimator refreshes the time
 * labels and seek bar on every frame while playing. An Rx timer hides the bottom controller 3 s
 * after the last interaction. Event subscriptions go into compositeDisposable, which onDestroy
 * clears along with both timers before releasing the video view.
 */
package com.jalvetec.laihuabase.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * Serves as the click listener for its own buttons and its own surface, and as the seek bar
 * listener; onClick tells them apart by comparing the clicked view.
 */
class JalveTecMediaController : ConstraintLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    val TAG = "JalveTecMediaController"

    /**
     * Secondary constructor bodies run after all property initializers, so compositeDisposable and
     * state already exist when initView subscribes to the video view.
     */
    constructor(ctx: Context) : super(ctx) {
        initView()
    }

    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr) {
        initView()
    }

    constructor(ctx: Context, attr: AttributeSet, defStyleAttr: Int) : super(ctx, attr, defStyleAttr) {
        initView()
    }

    private lateinit var videoLayout: ConstraintLayout
    private lateinit var videoView: ExoVideoView
    private lateinit var btnPlay: ImageView
    private lateinit var loadView: ProgressBar
    private lateinit var btnPause: ImageView
    private lateinit var currentTime: TextView
    private lateinit var totalTime: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var btnFullScreen: ImageView
    private lateinit var bottomController: ViewGroup
    /**
     * Milliseconds the bottom controller stays visible after the last interaction, used by
     * timerController.
     */
    private val CONTROLLER_SHOW_DURATION: Long = 3000

    private var fullScreenFunction: OnFullScreenChangeListener? = null

    private fun initView() {
        // The layout is inflated unattached and added only after its views are looked up and its
        // streams subscribed.
        val inflate = LayoutInflater.from(context).inflate(R.layout.video_controller_layout, this, false)

        videoLayout = inflate.findViewById(R.id.videoLayout)
        videoView = inflate.findViewById(R.id.video_view)
        btnPlay = inflate.findViewById(R.id.btnPlay)
        btnPause = inflate.findViewById(R.id.btnPause)
        loadView = inflate.findViewById(R.id.loadview)
        btnFullScreen = inflate.findViewById(R.id.btnFullScreen)
        currentTime = inflate.findViewById(R.id.currentTimeTv)
        totalTime = inflate.findViewById(R.id.totalTimeTv)
        seekBar = inflate.findViewById(R.id.seekBar)
        bottomController = inflate.findViewById(R.id.bottomController)

        // On error, both timers stop so no further progress updates or auto-hide run.
        compositeDisposable += videoView.onError().subscribe {
            ToastUtils.show("Playing failed")
            state = State.ERROR
            cancelControllerTimer()
            cancelTimer()
        }

        // Completion stops the progress animator, then calls updateTime once so the labels show
        // the final position, and brings back the cover image.
        compositeDisposable += videoView.onComplete().subscribe {
            Logger.d("setOnCompletionListener")
            setPlayWhenReady(true)
            showPlayButton()
            state = State.END
            cancelTimer()
            updateTime()
            loadView.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_cover).visibility = View.VISIBLE
        }

        // true means loading started: the state becomes BUFFERING and the animator stops, and
        // startTimer refuses to restart it while in that state. false hides the cover and either
        // starts the animator or pauses, and onPause sets PAUSE.
        compositeDisposable += videoView.onLoadingChange().subscribe {
            if (it) {
                Logger.t(TAG).d("MEDIA_INFO_BUFFERING_START")
                state = State.BUFFERING
                hidePlayController()
                cancelTimer()
                loadView.visibility = View.VISIBLE
            } else {
                Logger.t(TAG).d("MEDIA_INFO_BUFFERING_END")
                state = State.PLAYING
                findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
                if (videoView.needPauseWhenStart()) startTimer() else onPause()
                loadView.visibility = View.GONE
            }
        }

        // Caches the size and duration for refreshVideoSize and updateTime; setting seekBar.max to
        // the duration puts seek positions in the same units as playback positions.
        compositeDisposable += videoView.onReady().subscribe {
            Logger.t(TAG).d("视频宽高 w = %d,h = %d", videoView.videoWidth, videoView.videoHeight)
            loadView.clearAnimation()
            loadView.visibility = View.INVISIBLE
            videoWidth = videoView.videoWidth
            videoHeight = videoView.videoHeight
            mDuration = videoView.duration
            seekBar.max = mDuration
            refreshVideoSize()
        }

        addView(inflate)

        btnPlay.setOnClickListener(this)
        btnPause.setOnClickListener(this)
        btnFullScreen.setOnClickListener(this)
        this.setOnClickListener(this)
        seekBar.setOnSeekBarChangeListener(this)

        btnPlay.visibility = View.VISIBLE
        loadView.visibility = View.GONE
    }

    /**
     * Shows the cover until buffering ends or completion hides and reshows it.
     */
    fun setCoverUrl(coverUrl: String) {
        findViewById<ImageView>(R.id.iv_cover).visibility = View.VISIBLE
        loadImage(context, coverUrl, findViewById<ImageView>(R.id.iv_cover))
    }

    fun setLayoutBackground(background: Drawable) {
        this.videoLayout.background = background
    }

    /**
     * Timers are cancelled before the subscriptions are cleared and the video view is released, so
     * no callback touches a released player.
     */
    fun onDestroy() {
        cancelTimer()
        cancelControllerTimer()
        compositeDisposable.clear()
        videoView.release()
    }

    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    /**
     * Returns early until onReady has supplied a nonzero size. The ratio is written as
     * height:width with a side prefix, e.g. a 1920x1080 video gives "W,1080:1920" in portrait and
     * "H,1080:1920" in landscape; any other orientation value leaves the constraints as they are.
     */
    fun refreshVideoSize(orientation: Int = Configuration.ORIENTATION_PORTRAIT) {
        Logger.t(TAG).d("refreshVideoSize")
        if (videoWidth == 0 || videoHeight == 0) return
        // params is the same object as videoView.layoutParams, so the width and height writes
        // below also land in it; assigning it back triggers a new layout.
        val params = videoView.layoutParams as LayoutParams
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                Logger.d("ORIENTATION_PORTRAIT")
                videoView.layoutParams.height = 0
                videoView.layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                params.dimensionRatio = "W," + videoHeight.toString() + ":" + videoWidth.toString()
                params.leftToLeft = LayoutParams.PARENT_ID
                params.rightToRight = LayoutParams.PARENT_ID
                params.topToTop = LayoutParams.PARENT_ID
                params.bottomToBottom = LayoutParams.PARENT_ID
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                Logger.d("ORIENTATION_LANDSCAPE")
                videoView.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                videoView.layoutParams.width = 0
                params.dimensionRatio = "H," + videoHeight.toString() + ":" + videoWidth.toString()
                params.leftToLeft = LayoutParams.PARENT_ID
                params.rightToRight = LayoutParams.PARENT_ID
                params.topToTop = LayoutParams.PARENT_ID
                params.bottomToBottom = LayoutParams.PARENT_ID
            }
        }
        videoView.layoutParams = params
        // After the short timer, start() runs on the main thread.
        Observable.timer(150, TimeUnit.MICROSECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    start()
                }
    }

    /**
     * Duration from onReady, in milliseconds, since updateTime divides by 1000; also the seek bar
     * maximum and the animator length.
     */
    var mDuration: Int = 0

    /**
     * Formats as minutes:seconds with no hour field, e.g. 125000 gives "02:05" and 3725000 gives
     * "62:05"; DecimalFormat("00") pads each part to at least two digits.
     */
    private fun updateTime() {
        val current = videoView.getCurrentTime()
        var t: Long = mDuration / 1000L
        var mm: Long = t / 60
        var ss: Long = t % 60
        val format = DecimalFormat("00")
        val total = format.format(mm) + ":" + format.format(ss)
        totalTime.text = total
        t = current / 1000L
        mm = t / 60
        ss = t % 60
        val format2 = DecimalFormat("00")
        val currentTotal = format2.format(mm) + ":" + format2.format(ss)
        currentTime.text = currentTotal
        seekBar.progress = current
    }

    /**
     * When non-null, start() and togglePlayStateUi reload from it instead of resuming; setVideoURI
     * resets it to null.
     */
    var uri: Uri? = null

    /**
     * A null argument only clears the field. Otherwise LOADING shows the spinner until
     * onLoadingChange or onReady report back.
     */
    fun setVideoURI(uri: Uri?) {
        this.uri = null
        uri?.let { u ->
            state = State.LOADING
            btnPlay.visibility = View.GONE
            loadView.visibility = View.VISIBLE
            videoView.setDataSource(u)
        }
    }

    /**
     * Acts only once videoView is assigned and canPause reports true; stopping the animator keeps
     * updateTime from running while paused.
     */
    fun onPause() {
        if (this::videoView.isInitialized) {
            if (videoView.canPause()) {
                videoView.pause()
                state = State.PAUSE
                cancelTimer()
            }
        }
    }

    fun setPlayWhenReady(playReady: Boolean) {
        videoView.setPlayWhenReady(playReady)
    }

    /**
     * startTimer runs before state is set to PLAYING, so it sees the previous state; a call made
     * while BUFFERING starts no animator.
     */
    fun start() {
        Logger.t(TAG).d("start")
        uri?.let {
            setVideoURI(uri)
        } ?: let {
            setPlayWhenReady(true)
            videoView.start()
            updateTime()
            startTimer()
            state = State.PLAYING
        }
    }

    /**
     * Play and pause both go to togglePlayStateUi, which decides from the video view which way to
     * switch.
     */
    override fun onClick(v: View) {
        when (v) {
            btnPlay -> togglePlayStateUi()
            btnPause -> togglePlayStateUi()

            btnFullScreen -> {
                // Playback is paused on every fullscreen switch. The time labels are always shown
                // in fullscreen, and leaving fullscreen hides them again only when isNeedShowTime
                // is false. The listener then gets the new flag.
                isFullScreen = !isFullScreen
                if (videoView.canPause()) {
                    videoView.pause()
                }
                if (isFullScreen) {
                    findViewById<TextView>(R.id.currentTimeTv).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.line).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.totalTimeTv).visibility = View.VISIBLE
                } else {
                    if (!isNeedShowTime) {
                        findViewById<TextView>(R.id.currentTimeTv).visibility = View.GONE
                        findViewById<TextView>(R.id.line).visibility = View.GONE
                        findViewById<TextView>(R.id.totalTimeTv).visibility = View.GONE
                    }
                }
                Logger.d("fullScreen is ${if (fullScreenFunction == null) "NULL" else "NOT NULL"}")
                fullScreenFunction?.onFullScreenChange(isFullScreen)
            }
            // A tap on the surface toggles the bottom controller, and hiding cancels the pending
            // auto-hide first.
            this -> {
                when (bottomController.visibility) {
                    VISIBLE -> {
                        cancelControllerTimer()
                        hideController()
                    }
                    else -> { // INVISIBLE or GONE
                        showController()
                    }
                }
            }
        }
    }

    /**
     * Goes through the same onClick branch as a real tap, as does clickFullScreenBtn.
     */
    fun toggleFullScreen() {
        btnFullScreen.performClick()
    }


    /**
     * Restarts the auto-hide countdown first, since any tap counts as interaction. If neither
     * playing nor startable, it reloads from uri when one is set.
     */
    private fun togglePlayStateUi() {
        timerController()
        when {
            videoView.isPlaying -> {
                btnPlay.visibility = View.VISIBLE
                btnPause.visibility = View.GONE
                onPause()
            }
            videoView.canStart() -> {
                btnPlay.visibility = View.GONE
                btnPause.visibility = View.VISIBLE
                start()
            }
            else -> {
                uri?.let {
                    setVideoURI(uri)
                }
            }
        }
    }

    var isFullScreen = false

    fun clickFullScreenBtn() {
        btnFullScreen.performClick()
    }

    fun setOnFullScreenChangeSize(changeSize: OnFullScreenChangeListener) {
        fullScreenFunction = changeSize
    }

    /**
     * Does nothing until a duration is known. The play/pause buttons are only updated in PLAYING,
     * PAUSE or END; in other states they are left as they are.
     */
    private fun showController() {
        if (videoView.duration > 0) {
            bottomController.visibility = View.VISIBLE
            if (state == State.PLAYING || state == State.PAUSE || state == State.END) {
                if (videoView.isPlaying) {
                    showPauseButton()
                } else {
                    showPlayButton()
                }
            }
            timerController()
        }
    }

    private var controllerDisposable: Disposable? = null

    /**
     * Nulls the reference only when it disposes a live timer, whereas cancelControllerTimer always
     * nulls it.
     */
    private fun disController() {
        controllerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                controllerDisposable = null
            }
        }
    }

    var lastTime: Long = 0
    /**
     * doOnSubscribe stores the disposable so a newer call or cancelControllerTimer can cancel this
     * timer. Example: taps at 0 ms and 1000 ms dispose the first timer, and the second fires at
     * 4000 ms with 3000 ms elapsed, so the controller hides.
     */
    private fun timerController() {
        lastTime = System.currentTimeMillis()
        disController()
        Observable.timer(CONTROLLER_SHOW_DURATION, TimeUnit.MILLISECONDS)
                .doOnSubscribe {
                    controllerDisposable = it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Logger.t(TAG).d("time = %d", System.currentTimeMillis() - lastTime)
                    if (System.currentTimeMillis() - lastTime >= CONTROLLER_SHOW_DURATION) {
                        hideController()
                    }
                }

    }

    private fun hideController() {
        bottomController.visibility = View.GONE
        hidePlayController()
    }

    private fun showPlayButton() {
        btnPlay.visibility = View.VISIBLE
        btnPause.visibility = View.GONE
    }

    private fun showPauseButton() {
        btnPlay.visibility = View.GONE
        btnPause.visibility = View.VISIBLE
    }

    private val compositeDisposable = CompositeDisposable()

    /**
     * Reads the state field, not videoView.isPlaying.
     */
    fun isPlaying(): Boolean {
        return state == State.PLAYING
    }

    var mValueAnimator: ValueAnimator? = null

    /**
     * Runs from 0 to the duration over the duration in milliseconds with linear timing, so it
     * lasts about as long as the video. Each frame calls updateTime, which reads the real position
     * from the video view, and the animated value is not used.
     */
    private fun startTimer() {
        Logger.t(TAG).d("startTimer")
        cancelTimer()
        if (state != State.BUFFERING) {
            mValueAnimator = ValueAnimator.ofInt(0, mDuration)
            mValueAnimator?.apply {
                duration = mDuration.toLong()
                interpolator = LinearInterpolator()
                addUpdateListener {
                    updateTime()
                }
            }
            mValueAnimator?.start()
        }
    }

    /**
     * Playback phases; event handlers and user actions set them, and the controller and seek logic
     * read them.
     */
    enum class State {
        INIT, LOADING, BUFFERING, PLAYING, PAUSE, END, ERROR
    }

    var state = State.INIT

    interface OnFullScreenChangeListener {
        fun onFullScreenChange(isFullScreen: Boolean)
    }

    /**
     * The setter changes the same three views that the fullscreen branch of onClick changes, and
     * that branch reads the stored value when leaving fullscreen.
     */
    var isNeedShowTime: Boolean = true
        set(value) {
            if (value) {
                findViewById<TextView>(R.id.currentTimeTv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.line).visibility = View.VISIBLE
                findViewById<TextView>(R.id.totalTimeTv).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.currentTimeTv).visibility = View.GONE
                findViewById<TextView>(R.id.line).visibility = View.GONE
                findViewById<TextView>(R.id.totalTimeTv).visibility = View.GONE
            }
            field = value
        }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    /**
     * Pausing cancels the progress animator when the view can pause, so updateTime does not move
     * the thumb while the user drags it.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        timerController()
        onPause()
    }

    /**
     * Seeks only once playback has begun or ended, using the progress as a position in the
     * duration's units, then resumes with start().
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        timerController()
        if (state == State.PLAYING || state == State.PAUSE || state == State.END) {
            videoView.seekTo(seekBar.progress.toLong())
            start()
        }
    }

    private fun hidePlayController() {
    }

    private fun cancelControllerTimer() {
        if (controllerDisposable != null && !controllerDisposable!!.isDisposed) {
            controllerDisposable!!.dispose()
        }
        controllerDisposable = null
    }

    /**
     * Listeners are removed before cancel so that neither the update nor the end callbacks run
     * afterwards.
     */
    private fun cancelTimer() {
        if (mValueAnimator != null) {
            mValueAnimator?.removeAllUpdateListeners()
            mValueAnimator?.removeAllListeners()
            mValueAnimator?.cancel()
            mValueAnimator = null
        }
    }

}
