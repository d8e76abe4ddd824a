/*
 * Wraps an ExoVideoView in a ConstraintLayout with its own play, seek, full-screen, back and share
 * controls, and keeps those controls in step with playback. initView inflates the layout and
 * subscribes to the player's loading, ready, error and completion streams, and each handler picks
 * the visible controls through setUiDisplayState. A host passes a Uri to setVideoURI, forwards its
 * lifecycle to onResume, onPause and onDestroy, and receives events through the lambdas given to
 * setListener and setClick. Two timers run alongside playback: a ValueAnimator that redraws the
 * times and seek position each frame, and an Rx timer that hides the bottom bar after five seconds
 * without interaction. Entering full screen saves this view's layout and the activity's
 * orientation and window flags, and exiting full screen puts them back.
 */
package com.jalvetec.smartoon.ui.college

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.ExoVideoView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class CustomMediaController : ConstraintLayout, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Playback state as this view tracks it; the player callbacks and the start, pause and
     * setVideoURI paths write it, and isPlaying and the tap and seek handlers read it.
     */
    enum class State {
        INIT,
        LOADING,
        BUFFERING,
        PLAYING,
        PAUSE,
        END,
        ERROR
    }

    /**
     * Which group of controls is shown: INIT shows the large play button without the small
     * controls, LOADING shows the small controls plus the spinner, and PLAYING_OR_PAUSE shows the
     * small controls without the spinner.
     */
    enum class UiDisplayState {
        INIT,
        LOADING,
        PLAYING_OR_PAUSE
    }

    /**
     * play complete callback
     */
    private var completeCallBack:(() -> Unit)? = null

    /**
     * toggle full screen callback
     */
    private var fullScreenCallBack:((isFullScreen:Boolean) -> Unit)? = null

    /**
     * control bar show callback
     */
    private var controllerShowCallBack:((isDisplay:Boolean) -> Unit) ? = null

    /**
     * Invoked by the large iv_play button; that click does not start playback itself, so the host
     * decides what happens.
     */
    private var playClick:(() -> Unit)? = null

    /**
     * Invoked by iv_back only outside full screen; in full screen the back button leaves full
     * screen instead.
     */
    private var backClick:(() -> Unit)? = null

    private var shareClick:(() -> Unit)? = null

    /**
     * Set by onPause, which togglePlay and the start of a seek drag also call; onResume restarts
     * playback only when it is true.
     */
    private var pauseFlag = false

    /**
     * Flipped by toggleFullScreen before enter or exit runs, so refreshVideoSize and
     * setUiDisplayState already see the new mode.
     */
    private var isFullScreen = false

    /**
     * Last source passed to setVideoURI; start does nothing while it is null, and togglePlay
     * reloads from it when the player cannot start.
     */
    private var mUri: Uri? = null

    /**
     * Per-frame ticker for updateTime, built by startTimer and torn down by cancelTimer.
     */
    private var mValueAnimator: ValueAnimator? = null

    /**
     * Handle of the pending auto-hide timer, captured in doOnSubscribe so a newer timer or a
     * cancel can dispose it.
     */
    private var mControllerDisposable: Disposable? = null

    /**
     * Milliseconds the bottom bar stays visible after the last interaction.
     */
    private val CONTROLLER_SHOW_DURATION = 5000L

    /**
     * Wall-clock time of the latest startControllerTimer call, which the auto-hide subscriber
     * measures against.
     */
    private var lastTime = 0L

    /**
     * Snapshot taken by enterFullScreen of the activity's requested orientation and window flags,
     * the video's orientation, and this view's own size, margins, parent constraints and ratio, so
     * exitFullScreen can restore them.
     */
    data class LayoutParamData(val requestedOrientation:Int,
                                       val videoOrientation:Int,
                                       val windowsFlags:Int,
                                       val width:Int,
                                       val height:Int,
                                       val leftMargin:Int,
                                       val topMargin:Int,
                                       val rightMargin:Int,
                                       val bottomMargin:Int,
                                       val startToStart:Int,
                                       val topToTop:Int,
                                       val endToEnd:Int,
                                       val bottomToBottom:Int,
                                       val dimensionRatio:String?)
    /**
     * Null until full screen is first entered; exitFullScreen restores nothing while it is null.
     */
    private var mLayoutParamData:LayoutParamData? = null

    val TAG = this::class.java.simpleName
    private var state = State.INIT
    /**
     * Video size, and duration in milliseconds, read from the player when it is ready; they stay 0
     * before that, and refreshVideoSize treats a zero size as nothing to lay out.
     */
    internal var videoWidth = 0
    internal var videoHeight = 0
    internal var mDuration = 0
    /**
     * Holds the player event subscriptions made in initView; onDestroy clears it.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attr: AttributeSet) : super(ctx, attr)
    constructor(ctx: Context, attr: AttributeSet, defStyleAttr: Int) : super(ctx, attr, defStyleAttr)
    /**
     * Runs after whichever constructor was used, so every instance inflates its layout and
     * subscribes when it is created.
     */
    init {
        initView()
    }

    private fun initView(){
        // The layout is inflated with attachToRoot false and then added as a child, so each
        // findViewById below searches this view's own children.
        addView(LayoutInflater.from(context).inflate(R.layout.custom_media_controller, this, false))
        // Buffering start freezes the times by stopping the ticker; buffering end marks the view
        // PLAYING, switches to the playing icons and hides the cover image.
        compositeDisposable += findViewById<ExoVideoView>(R.id.video_view).onLoadingChange()
                .subscribe {isLoading ->
                    if (isLoading) {
                        Logger.t(TAG).d("MEDIA_INFO_BUFFERING_START")
                        state = State.BUFFERING
                        setUiDisplayState(UiDisplayState.LOADING)
                        cancelTimer()
                    } else {
                        Logger.t(TAG).d("MEDIA_INFO_BUFFERING_END")
                        state = State.PLAYING
                        setUiDisplayState(UiDisplayState.PLAYING_OR_PAUSE)
                        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_custom_play)
                        findViewById<ImageView>(R.id.iv_play_small).setImageResource(R.drawable.ic_custom_mini_play)
                        findViewById<ImageView>(R.id.iv_cover).setVisible(false)
                        // When needPauseWhenStart returns true the progress ticker resumes;
                        // otherwise playback is paused at this point.
                        if (findViewById<ExoVideoView>(R.id.video_view).needPauseWhenStart()) {
                            startTimer()
                        }else{
                            pause()
                        }
                    }
                }
        // Ready records size and duration, sets the seek bar max so its progress is in
        // milliseconds, lays out the video and then calls start.
        compositeDisposable += findViewById<ExoVideoView>(R.id.video_view).onReady()
                .subscribe {
                    Logger.t(TAG).d("\u89c6\u9891\u5bbd\u9ad8 w = %d,h = %d",
                            findViewById<ExoVideoView>(R.id.video_view).videoWidth,
                            findViewById<ExoVideoView>(R.id.video_view).videoHeight)
                    setUiDisplayState(UiDisplayState.PLAYING_OR_PAUSE)
                    videoWidth = findViewById<ExoVideoView>(R.id.video_view).videoWidth
                    videoHeight = findViewById<ExoVideoView>(R.id.video_view).videoHeight
                    mDuration = findViewById<ExoVideoView>(R.id.video_view).duration
                    findViewById<SeekBar>(R.id.seekBar).max = mDuration
                    // A square or taller video counts as portrait; for example 1080 by 1920 gives
                    // ORIENTATION_PORTRAIT, and 1920 by 1080 gives landscape.
                    refreshVideoSize(if (videoWidth <= videoHeight) ORIENTATION_PORTRAIT else ORIENTATION_LANDSCAPE)
                    Observable.timer(150, TimeUnit.MICROSECONDS).schedule()
                            .subscribe { start() }
                }
        // On error a toast is shown and the INIT controls return with the paused icons; both
        // timers stop, so nothing hides or redraws afterwards.
        compositeDisposable += findViewById<ExoVideoView>(R.id.video_view).onError()
                .subscribe {
                    ToastUtils.show("Playing failed")
                    state = State.ERROR
                    setUiDisplayState(UiDisplayState.INIT)
                    findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_custom_pause)
                    findViewById<ImageView>(R.id.iv_play_small).setImageResource(R.drawable.ic_custom_mini_pause)
                    cancelTimer()
                    cancelControllerTimer()
                }
        // Completion returns to the INIT controls and stops the ticker, then calls updateTime once
        // so the final position shows before the host's completeCallBack runs.
        compositeDisposable += findViewById<ExoVideoView>(R.id.video_view).onComplete()
                .subscribe {
                    Logger.d("setOnCompletionListener")
                    state = State.END
                    setUiDisplayState(UiDisplayState.INIT)
                    findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_custom_pause)
                    findViewById<ImageView>(R.id.iv_play_small).setImageResource(R.drawable.ic_custom_mini_pause)
                    findViewById<ExoVideoView>(R.id.video_view).setPlayWhenReady(true)
                    cancelTimer()
                    updateTime()
                    completeCallBack?.invoke()
                }
        // All five buttons and the root share onClick, which tells them apart by comparing the
        // clicked view.
        findViewById<ImageView>(R.id.iv_play).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_play_small).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_full_screen).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_share).setOnClickListener(this)
        // Taps on the controller outside the buttons reach onClick with v equal to this, which
        // toggles the bottom bar.
        setOnClickListener(this)
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(this)
        // Starts in INIT, so until a source is set only the large play, back and share buttons
        // show.
        setUiDisplayState(UiDisplayState.INIT)
    }

    /* callback listener for developer */
    fun setListener(completeCallBack:(() -> Unit)= {},
                    fullScreenCallBack:((isFullScreen:Boolean) -> Unit)={},
                    controllerShowCallBack:((isDisplay:Boolean)-> Unit) ={}){
        // Each argument defaults to a no-op lambda, so omitting one replaces any earlier callback
        // with an empty one.
        this.completeCallBack = completeCallBack
        this.fullScreenCallBack = fullScreenCallBack
        this.controllerShowCallBack = controllerShowCallBack
    }

    /* UI click listener for developer */
    fun setClick(playClick:()->Unit = {},
                 backClick:()-> Unit = {},
                 shareClick:()-> Unit = {}){
        // As with setListener, each omitted argument becomes a no-op and overwrites the earlier
        // click handler.
        this.playClick = playClick
        this.backClick = backClick
        this.shareClick = shareClick
    }

    fun setLayoutBackground(background:Drawable){
        // Applies to the inner videoLayout container, not to this root view.
        findViewById<ConstraintLayout>(R.id.videoLayout).background = background
    }

    /**
     * set the cover picture on the playback page
     * @param coverUrl
     */
    fun setCoverUrl(coverUrl: String?) {
        // A null url leaves the cover unchanged; a non-null one shows iv_cover, which the
        // buffering-end handler hides once playback runs.
        coverUrl?.let {
            findViewById<ImageView>(R.id.iv_cover).setVisible(true)
            context.loadImage(it, findViewById<ImageView>(R.id.iv_cover))
        }
    }

    fun setVideoURI(uri: Uri?) {
        // For null, playback pauses if the player allows it, the controls return to INIT and the
        // auto-hide timer stops. For a Uri, the loading controls show and the source goes to the
        // player; playback then starts from the ready subscriber, not from here.
        mUri = uri
        if(uri == null){
            pause()
            state = State.INIT
            setUiDisplayState(UiDisplayState.INIT)
            cancelControllerTimer()
        }
        if (uri != null) {
            state = State.LOADING
            setUiDisplayState(UiDisplayState.LOADING)
            findViewById<ExoVideoView>(R.id.video_view).setDataSource(uri)
        }
    }

    fun setTopViewMargin(topMargin:Int){
        (findViewById<ImageView>(R.id.iv_back).layoutParams as LayoutParams).run {
            this.topMargin = topMargin
            findViewById<ImageView>(R.id.iv_back).layoutParams = this
        }
    }

    fun onResume() {
        if (pauseFlag) {
            start()
        }
    }

    fun onPause() {
        pauseFlag = true
        pause()
    }

    fun onDestroy(){
        // Timers are cancelled and subscriptions cleared before release, so no ticker or player
        // event touches the player once it is released.
        cancelTimer()
        cancelControllerTimer()
        compositeDisposable.clear()
        findViewById<ExoVideoView>(R.id.video_view).release()
    }

    fun start() {
        Logger.t(TAG).d("start")
        // Without a source nothing changes. Otherwise the state, icons and controls switch to
        // playing, the player is told to play, the times are drawn once at once and both timers
        // restart.
        if (mUri != null){
            state = State.PLAYING
            setUiDisplayState(UiDisplayState.PLAYING_OR_PAUSE)
            findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_custom_play)
            findViewById<ImageView>(R.id.iv_play_small).setImageResource(R.drawable.ic_custom_mini_play)
            findViewById<ExoVideoView>(R.id.video_view).setPlayWhenReady(true)
            findViewById<ExoVideoView>(R.id.video_view).start()
            updateTime()
            startTimer()
            startControllerTimer()
        }
    }

    fun pause() {
        // When canPause is false nothing changes, including the state field and the icons.
        if (findViewById<ExoVideoView>(R.id.video_view).canPause()) {
            findViewById<ExoVideoView>(R.id.video_view).pause()
            state = State.PAUSE
            setUiDisplayState(UiDisplayState.PLAYING_OR_PAUSE)
            findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.ic_custom_pause)
            findViewById<ImageView>(R.id.iv_play_small).setImageResource(R.drawable.ic_custom_mini_pause)
            cancelTimer()
        }
    }

    fun isPlaying(): Boolean {
        // Reads the tracked state field rather than the player, so it is false while BUFFERING
        // even if the player is still set to play.
        return state == State.PLAYING
    }

    /**
     * Progress is ignored while dragging; the position is applied only when the drag ends.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    /**
     * Keeps the bar visible and pauses playback for the drag; going through onPause also sets
     * pauseFlag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        startControllerTimer()
        onPause()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        startControllerTimer()
        // Seeks only from states where a source has loaded, and progress is in milliseconds
        // because the seek bar max equals the duration; for example releasing at 30000 seeks to 30
        // s and resumes. In INIT, LOADING, BUFFERING or ERROR the drag is dropped.
        if (state == State.PLAYING || state == State.PAUSE || state == State.END) {
            findViewById<ExoVideoView>(R.id.video_view).seekTo(seekBar.progress.toLong())
            start()
        }
    }

    /**
     * The parameter shadows the state field, so this only changes which views show and never the
     * playback state.
     */
    internal fun setUiDisplayState(state: UiDisplayState) {
        when (state) {
            UiDisplayState.INIT -> {
                findViewById<ConstraintLayout>(R.id.bottomController).setVisible(true)
                findViewById<ProgressBar>(R.id.load_view).setVisible(false)

                findViewById<ImageView>(R.id.iv_play).setVisible(true)
                findViewById<ImageView>(R.id.iv_back).setVisible(true)
                findViewById<ImageView>(R.id.iv_share).setVisible(true)

                findViewById<ImageView>(R.id.iv_play_small).setVisible(false)
                findViewById<SeekBar>(R.id.seekBar).setVisible(false)
                findViewById<TextView>(R.id.tv_current_time).setVisible(false)
                findViewById<TextView>(R.id.line).setVisible(false)
                findViewById<TextView>(R.id.tv_total_time).setVisible(false)
                findViewById<ImageView>(R.id.iv_full_screen).setVisible(false)
                // Translucent black behind the bottom bar in INIT; the other two states use the
                // custom_mediacontroller_bg drawable.
                findViewById<ConstraintLayout>(R.id.bottomController).setBackgroundColor(Color.parseColor("#99000000"))
            }
            UiDisplayState.LOADING -> {
                findViewById<ConstraintLayout>(R.id.bottomController).setVisible(true)
                findViewById<ProgressBar>(R.id.load_view).setVisible(true)

                findViewById<ImageView>(R.id.iv_play).setVisible(false)
                findViewById<ImageView>(R.id.iv_back).setVisible(true)
                findViewById<ImageView>(R.id.iv_share).setVisible(true)
                findViewById<ImageView>(R.id.iv_play_small).setVisible(true)
                findViewById<SeekBar>(R.id.seekBar).setVisible(true)
                findViewById<TextView>(R.id.tv_current_time).setVisible(true)
                findViewById<TextView>(R.id.line).setVisible(true)
                findViewById<TextView>(R.id.tv_total_time).setVisible(true)
                findViewById<ImageView>(R.id.iv_full_screen).setVisible(true)

                findViewById<ConstraintLayout>(R.id.bottomController).background =ViewUtils.getDrawable(R.drawable.custom_mediacontroller_bg)
            }
            UiDisplayState.PLAYING_OR_PAUSE -> {
                findViewById<ConstraintLayout>(R.id.bottomController).setVisible(true)
                findViewById<ProgressBar>(R.id.load_view).setVisible(false)
                findViewById<ProgressBar>(R.id.load_view).clearAnimation()

                findViewById<ImageView>(R.id.iv_play).setVisible(false)
                findViewById<ImageView>(R.id.iv_back).setVisible(true)
                findViewById<ImageView>(R.id.iv_share).setVisible(true)

                findViewById<ImageView>(R.id.iv_play_small).setVisible(true)
                findViewById<SeekBar>(R.id.seekBar).setVisible(true)
                findViewById<TextView>(R.id.tv_current_time).setVisible(true)
                findViewById<TextView>(R.id.line).setVisible(true)
                findViewById<TextView>(R.id.tv_total_time).setVisible(true)
                findViewById<ImageView>(R.id.iv_full_screen).setVisible(true)
                findViewById<ConstraintLayout>(R.id.bottomController).background =ViewUtils.getDrawable(R.drawable.custom_mediacontroller_bg)
            }
        }
        // Applied after every state: full screen always hides share and shows the small
        // full-screen icon, whichever state was chosen.
        if (isFullScreen){
            findViewById<ImageView>(R.id.iv_share).setVisible(false)
            findViewById<ImageView>(R.id.iv_full_screen).setImageResource(R.drawable.ic_custom_fullscreen_small)
        }
        else
            findViewById<ImageView>(R.id.iv_full_screen).setImageResource(R.drawable.ic_custom_fullscreen)
    }

    /**
     * Sizes the video inside its parent by setting one side to MATCH_PARENT and the other to 0, so
     * dimensionRatio derives it. For example 1920 by 1080 gives the ratio "1920:1080", and with
     * height matching a 1000 px parent the width becomes about 1778 px.
     */
    internal fun refreshVideoSize(orientation: Int = ORIENTATION_PORTRAIT) {
        Logger.t(TAG).d("refreshVideoSize")
        // Before ready has set a size there is nothing to compute, which also keeps the ratio
        // divisions below from dividing by zero.
        if (videoWidth == 0 || videoHeight == 0) return
        val appCompActivity = getAppCompActivity(context)
        // Null when the context does not resolve to an AppCompatActivity; then neither landscape
        // comparison matches and the else branches run.
        val requestOrientation = appCompActivity?.requestedOrientation
        val lp = findViewById<ExoVideoView>(R.id.video_view).layoutParams as ConstraintLayout.LayoutParams

        when (orientation) {
            ORIENTATION_LANDSCAPE -> {
                Logger.d("ORIENTATION_LANDSCAPE")
                if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    lp.width = 0
                    lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    lp.dimensionRatio = "$videoWidth:$videoHeight"
                    // In full screen the real container size is checked after layout: a 1600 by
                    // 1000 container has ratio 1.6, below 1.78 for a 1920 by 1080 video, so the
                    // video switches to full width with a derived height.
                    if (isFullScreen){
                        // once laid out, fit by width when the container is narrower than the video
                        post {
                            val videoLayout = findViewById<ConstraintLayout>(R.id.videoLayout)
                            // Both sizes must be positive, since a container not yet laid out
                            // would give a zero or infinite ratio.
                            if (videoLayout.width > 0 && videoLayout.height > 0) {
                                if (videoLayout.width.toFloat() / videoLayout.height < videoWidth.toFloat() / videoHeight) {
                                    lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                                    lp.height = 0
                                    lp.dimensionRatio = "$videoWidth:$videoHeight"
                                    findViewById<ExoVideoView>(R.id.video_view).layoutParams = lp
                                }
                            }
                        }
                    }
                } else {
                    lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    lp.height = 0
                    lp.dimensionRatio = "$videoWidth:$videoHeight"
                }
            }
            ORIENTATION_PORTRAIT -> {
                Logger.d("ORIENTATION_PORTRAIT")
                if (requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    lp.width = 0
                    lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    lp.dimensionRatio = "$videoWidth:$videoHeight"
                } else {
                    // A 1200 by 1000 container (ratio 1.2) holding a 1080 by 1920 video (ratio
                    // 0.5625) is wider than the video, so the posted check switches it to full
                    // height with a derived width.
                    if (isFullScreen){
                        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                        lp.height = 0
                        lp.dimensionRatio = "$videoWidth:$videoHeight"
                        // once laid out, fit by height when the container is wider than the video
                        post{
                            val videoLayout = findViewById<ConstraintLayout>(R.id.videoLayout)
                            if (videoLayout.width > 0 && videoLayout.height > 0) {
                                if (videoLayout.width.toFloat() / videoLayout.height > videoWidth.toFloat() / videoHeight) {
                                    lp.width = 0
                                    lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                                    lp.dimensionRatio = "$videoWidth:$videoHeight"
                                    findViewById<ExoVideoView>(R.id.video_view).layoutParams = lp
                                }
                            }
                        }
                    }else{
                        lp.width = 0
                        lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                        lp.dimensionRatio = "$videoWidth:$videoHeight"
                    }
                }
            }
        }
        // Pinning all four edges to the parent centres the video along whichever side the ratio
        // leaves shorter.
        lp.startToStart = LayoutParams.PARENT_ID
        lp.endToEnd = LayoutParams.PARENT_ID
        lp.topToTop = LayoutParams.PARENT_ID
        lp.bottomToBottom = LayoutParams.PARENT_ID
        // Assigning the params requests a new layout; a posted block above may replace these
        // values later.
        findViewById<ExoVideoView>(R.id.video_view).layoutParams = lp
    }

    private fun updateTime() {
        // Both texts use two-digit minutes and seconds, and minutes are not wrapped into hours: a
        // duration of 125000 ms gives 125 s, minute 2, second 5, shown as "02:05", and 3725000 ms
        // shows "62:05".
        val currentTime = findViewById<ExoVideoView>(R.id.video_view).getCurrentTime()
        findViewById<TextView>(R.id.tv_total_time).text = let {
            var time = mDuration / 1000
            val minute = time / 60
            time %= 60
            DecimalFormat("00").run {
                StringBuilder().apply {
                    append(format(minute))
                    append(":")
                    append(format(time))
                }.toString()
            }
        }

        findViewById<TextView>(R.id.tv_current_time).text = let {
            var time = currentTime / 1000
            val minute = time / 60
            time %= 60
            DecimalFormat("00").run {
                StringBuilder().apply {
                    append(format(minute))
                    append(":")
                    append(format(time))
                }.toString()
            }
        }
        // Seek progress is the player position in milliseconds, which matches the seek bar max set
        // to the duration.
        findViewById<SeekBar>(R.id.seekBar).progress = currentTime
    }

    /**
     * The linear ValueAnimator serves only as a per-frame tick: each update calls updateTime,
     * which reads the player position, so the animated value goes unused. It runs for mDuration
     * milliseconds from its start, and is not started at all while BUFFERING.
     */
    private fun startTimer() {
        Logger.t(TAG).d("startTimer")
        // Cancelling first keeps only one ticker alive.
        cancelTimer()
        if (state != State.BUFFERING){
            mValueAnimator = ValueAnimator.ofInt(0, mDuration)
            mValueAnimator?.duration = mDuration.toLong()
            mValueAnimator?.interpolator = LinearInterpolator()
            mValueAnimator?.addUpdateListener { updateTime() }
           mValueAnimator?.start()
        }
    }

    private fun cancelTimer(){
        // Listeners are removed before cancel so no last update or end callback runs, and the
        // field is nulled so startTimer builds a fresh animator.
        mValueAnimator?.removeAllUpdateListeners()
        mValueAnimator?.removeAllListeners()
        mValueAnimator?.cancel()
        mValueAnimator = null
    }


    override fun onClick(v: View) {
        when(v){
            findViewById<ImageView>(R.id.iv_play) -> playClick?.invoke()
            findViewById<ImageView>(R.id.iv_play_small) -> {
                togglePlay()
            }
            findViewById<ImageView>(R.id.iv_full_screen) -> {
                toggleFullScreen()
            }
            findViewById<ImageView>(R.id.iv_back) -> {
                if (isFullScreen) toggleFullScreen()
                else backClick?.invoke()
            }
            findViewById<ImageView>(R.id.iv_share) -> shareClick?.invoke()
            // Ignored in INIT, END and ERROR. Otherwise a visible bar is hidden at once with its
            // timer cancelled, and a hidden bar is shown with a new five-second timer.
            this -> {
                if (state != State.INIT && state != State.END && state != State.ERROR){
                    if (findViewById<ConstraintLayout>(R.id.bottomController).visibility == View.VISIBLE) {
                        cancelControllerTimer()
                        hideController()
                    } else {
                        showController()
                    }
                }
            }
        }
    }

    private fun togglePlay() {
        // Any tap restarts the auto-hide countdown. A playing player pauses and sets pauseFlag,
        // one that can start resumes, and otherwise the source is reloaded from mUri, with nothing
        // happening when mUri is null.
        startControllerTimer()
        if (findViewById<ExoVideoView>(R.id.video_view).isPlaying) {
            onPause()
        } else if (findViewById<ExoVideoView>(R.id.video_view).canStart()) {
            start()
        } else {
            mUri?.let { setVideoURI(it)}
        }
    }

    private fun toggleFullScreen() {
        // The flag flips before enter or exit so the layout code reads the new mode, and the host
        // callback gets the new value only after the layout has changed.
        isFullScreen = !isFullScreen
        if (isFullScreen) enterFullScreen()
        else exitFullScreen()
        fullScreenCallBack?.invoke(isFullScreen)
    }

    private fun showController() {
        // With a duration of 0 or less, as before ready, the bar is not shown.
        if (findViewById<ExoVideoView>(R.id.video_view).duration <= 0){
            return
        }
        findViewById<ConstraintLayout>(R.id.bottomController).setVisible(true)
        startControllerTimer()
        // The host hears about show and hide only outside full screen.
        if (!isFullScreen) controllerShowCallBack?.invoke(true)
    }

    private fun hideController() {
        findViewById<ConstraintLayout>(R.id.bottomController).setVisible(false)
        if (!isFullScreen) controllerShowCallBack?.invoke(false)
    }

    /**
     * Each call records the time, disposes any pending timer and starts a new one. When a timer
     * fires after 5000 ms it hides the bar only if 5000 ms have passed since the latest call; for
     * example calls at t=0 and t=3000 leave only the second timer, which hides the bar at t=8000.
     */
    private fun startControllerTimer(){
        lastTime = System.currentTimeMillis()
        disposeControllerTimer()
        Observable.timer(CONTROLLER_SHOW_DURATION, TimeUnit.MILLISECONDS)
                .doOnSubscribe{
                    mControllerDisposable = it
                }
                .schedule()
                .subscribe {
                    Logger.t(TAG).d("time = %d", System.currentTimeMillis() - lastTime)
                    if (System.currentTimeMillis() - lastTime >= CONTROLLER_SHOW_DURATION){
                        hideController()
                    }
                }
    }

    /**
     * Disposes the pending auto-hide timer if there is one, and always clears the handle.
     */
    private fun cancelControllerTimer(){
        mControllerDisposable?.let {
            if (!it.isDisposed){
                it.dispose()
            }
        }
        mControllerDisposable = null
    }

    /**
     * Like cancelControllerTimer, except the handle is cleared only when it was still live; an
     * already disposed handle stays in the field until doOnSubscribe replaces it.
     */
    private fun disposeControllerTimer(){
        mControllerDisposable?.let {
            if (!it.isDisposed){
                it.dispose()
                mControllerDisposable = null
            }
        }
    }

    private fun enterFullScreen() {
        // The player is paused before the layout and orientation change; playback resumes through
        // start from the short timer at the end.
        if (findViewById<ExoVideoView>(R.id.video_view).canPause()) findViewById<ExoVideoView>(R.id.video_view).pause()
        val appCompActivity = getAppCompActivity(context)
        // The cast requires this view's parent to be a ConstraintLayout.
        val lp = layoutParams as ConstraintLayout.LayoutParams
        val orientation = if (videoWidth > videoHeight) ORIENTATION_LANDSCAPE else ORIENTATION_PORTRAIT
        // The !! operators make this throw when the context does not resolve to an
        // AppCompatActivity or its window has no attributes.
        mLayoutParamData = LayoutParamData(appCompActivity!!.requestedOrientation,
                orientation,
                appCompActivity.window?.attributes!!.flags,
                lp.width,
                lp.height,
                lp.leftMargin,
                lp.topMargin,
                lp.rightMargin,
                lp.bottomMargin,
                lp.startToStart,
                lp.topToTop,
                lp.endToEnd,
                lp.bottomToBottom,
                lp.dimensionRatio)
        appCompActivity.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Requested orientation follows the video's shape: wider than tall asks for landscape, and
        // anything else asks for portrait.
        appCompActivity.requestedOrientation = if (videoWidth > videoHeight) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Zero margins, all edges pinned to the parent and both sizes 0 with no ratio make this
        // view fill its parent.
        lp.apply {
            topMargin = dip2px(0f)
            leftMargin = dip2px(0f)
            rightMargin = dip2px(0f)
            bottomMargin = dip2px(0f)
            topToTop = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            width = 0
            height = 0
            dimensionRatio = null
        }
        layoutParams = lp
        refreshVideoSize(orientation)
        Observable.timer(150, TimeUnit.MICROSECONDS).schedule()
            .subscribe { start() }
    }

    private fun exitFullScreen() {
        if (findViewById<ExoVideoView>(R.id.video_view).canPause()) findViewById<ExoVideoView>(R.id.video_view).pause()
        val activity = getAppCompActivity(context)
        // Restores only when a snapshot exists; without one the player stays paused and no restart
        // is scheduled.
        mLayoutParamData?.let {
            activity?.requestedOrientation = it.requestedOrientation
            // FLAG_FULLSCREEN is cleared before the saved flags are set again, so it returns only
            // if it was among them.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity?.window?.setFlags(it.windowsFlags, it.windowsFlags)
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin = it.leftMargin
                topMargin = it.topMargin
                rightMargin = it.rightMargin
                bottomMargin = it.bottomMargin
                startToStart = it.startToStart
                topToTop = it.topToTop
                endToEnd = it.endToEnd
                bottomToBottom = it.bottomToBottom
                width = it.width
                height = it.height
                dimensionRatio = it.dimensionRatio
            }.also { layoutParams = it }
            // Lays the video out with the orientation saved on entry.
            refreshVideoSize(it.videoOrientation)
            Observable.timer(150, TimeUnit.MICROSECONDS).schedule()
                .subscribe { start() }
        }
    }

    /**
     * Walks through ContextThemeWrapper layers to their base context until an AppCompatActivity
     * turns up; null or any other context type yields null.
     */
    private fun getAppCompActivity(context: Context?): AppCompatActivity? {
        if (context == null)
            return null
        if (context is AppCompatActivity)
            return context
        else if (context is ContextThemeWrapper)
            return getAppCompActivity(context.baseContext)

        return null
    }
}
