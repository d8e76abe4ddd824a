/*
 * Wraps an ExoPlayer in a TextureView that plays one progressive media source and keeps its own
 * playback state code next to the player's. setDataSource prepares the player at once. The player
 * listener then reports buffering, ready, completion and errors through four subjects that callers
 * subscribe to. Playback starts only through internalStart, which both the ready event and the
 * surface becoming available call, so whichever happens last starts the video, if the
 * playWhenReady flag allows it. Subscriptions and the player are torn down together in release.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.TextureView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.utils.plusAssign
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class ExoVideoView @JvmOverloads constructor(context : Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0)
    : TextureView(context, attrs, defStyleAttr){

    /**
     * Length in milliseconds, copied from the player each time it reaches the ready state; 0 until
     * then.
     */
    var duration:Int = 0
        private set

    private var mediaSource : MediaSource? = null

    private val compositeDisposable = CompositeDisposable()

    /**
     * Created on first access, which the constructor triggers through init().
     */
    private val exoPlayer : SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(Utils.appContext).setTrackSelector(DefaultTrackSelector()).build()
                .also {
                    it.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                }
    }

    /**
     * Holds one of the companion codes. The listener and the public controls change it; canStart,
     * canPause, isPaused and needPauseWhenStart read it.
     */
    var playerState = STATE_IDEL
        private set
    /**
     * A gate set by the caller, separate from the player's own playWhenReady. When false, neither
     * the ready event nor surface availability starts playback.
     */
    private var playWhenReady = true

    private val TAG = "videoView"
    /**
     * PublishSubjects give each subscriber only the events emitted after it subscribes, so
     * subscribe before calling setDataSource to see the first ready event.
     */
    private val loadingPublisher = PublishSubject.create<Boolean>()
    private val completePublisher = PublishSubject.create<Boolean>()
    private val errorPublisher = PublishSubject.create<ExoPlaybackException>()
    private val readyPublisher = PublishSubject.create<Boolean>()

    init {
        init()
    }

    /**
     * Width and height are swapped for 90-degree rotation. For example, a 1920x1080 stream tagged
     * 90 reports width 1080 and height 1920. Both values are 0 before a format is known.
     */
    val videoWidth:Int
        get() = if (exoPlayer.videoFormat?.rotationDegrees == 90) exoPlayer.videoFormat?.height?:0 else exoPlayer.videoFormat?.width?:0

    val videoHeight:Int
        get() = if (exoPlayer.videoFormat?.rotationDegrees == 90) exoPlayer.videoFormat?.width?:0 else exoPlayer.videoFormat?.height?:0

    val isPlaying:Boolean
        get() = exoPlayer.playWhenReady
                && exoPlayer.playbackState == Player.STATE_READY

    val isPaused:Boolean
        get() = !exoPlayer.playWhenReady
                && playerState == STATE_PAUSED

    private fun init(){
        exoPlayer.addListener(object : Player.EventListener {
            // The last playWhenReady seen. A callback that changes it only records the new value
            // and skips the playbackState switch, so state handling runs only on callbacks where
            // playWhenReady stayed the same.
            private var playReady = false
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Logger.d("playWhenReady $playWhenReady playbackState $playbackState")
                if(playReady != playWhenReady) {
                    playReady = playWhenReady
                    Logger.d("playReady change " + playWhenReady)
                } else {
                    Logger.d("playbackState change $playbackState")
                    when(playbackState){
                        Player.STATE_IDLE -> Logger.d("player idle")
                        Player.STATE_BUFFERING -> {
                            Logger.d("player buffering")
                            loadingPublisher.onNext(true)
                        }
                        Player.STATE_READY -> {
                            loadingPublisher.onNext(false)
                            Logger.d("player ready")
                            duration = exoPlayer.duration.toInt()
                            // Setting PREPARED here is what lets canStart pass in the
                            // internalStart call below.
                            playerState = STATE_PREPARED
                            readyPublisher.onNext(true)
                            internalStart()
                        }
                        Player.STATE_ENDED -> {
                            playerState = STATE_PLAYBACKCOMPLETED
                            completePublisher.onNext(true)
                        }
                    }
                }
            }

            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onPlayerError(error: ExoPlaybackException) {
                Logger.e(error, "player error")
                playerState = STATE_ERROR
                errorPublisher.onNext(error)
            }

        })
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                Logger.t(javaClass.name).d("onSurfaceTextureSizeChanged $width : $height: ")
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The player's output is attached to this view only once the surface exists.
                exoPlayer.setVideoTextureView(this@ExoVideoView)
                //API 22及以下 延迟100ms后跳回开头
                if(Build.VERSION.SDK_INT <= 22) {
                    compositeDisposable += Observable.timer(100, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                exoPlayer.seekTo(0)
                            }
                }
                // Starts playback when the ready event came before the surface; canStart checks
                // isAvailable, so the earlier attempt did nothing.
                internalStart()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Logger.t(javaClass.name).d("onSurfaceTextureDestroyed")
                // Only a running video is paused, so a later internalStart can resume it from
                // STATE_PAUSED.
                if(playerState == STATE_STARTED) {
                    exoPlayer.playWhenReady = false
                    playerState = STATE_PAUSED
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false
            }
        }
    }

    fun onLoadingChange():Observable<Boolean> {
        // doOnSubscribe adds each subscriber's Disposable to compositeDisposable, so release()
        // disposes every subscription made through these methods.
        return loadingPublisher.doOnSubscribe { compositeDisposable += it }
    }

    fun onComplete():Observable<Boolean> {
        return completePublisher.doOnSubscribe { compositeDisposable += it }
    }

    fun onError():Observable<ExoPlaybackException> {
        return errorPublisher.doOnSubscribe { compositeDisposable += it }
    }

    fun onReady():Observable<Boolean> {
        return readyPublisher.doOnSubscribe { compositeDisposable += it }
    }

    private fun internalStart(){
        if(canStart()) {
            // Rewinds only when the player has ended within 100 ms of the end. For example, with
            // duration 10000 and position 9950, 9950 >= 9900, so playback restarts from 0.
            if (exoPlayer.playbackState == Player.STATE_ENDED
                    && exoPlayer.currentPosition >= exoPlayer.duration - 100) {
                exoPlayer.seekTo(0)
                exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            }
            exoPlayer.playWhenReady = true
            playerState = STATE_STARTED
        }
    }

    fun needPauseWhenStart():Boolean {
        return playWhenReady && playerState == STATE_STARTED
    }

    /**
     * All three must hold: the caller's flag, an available surface, and a state of prepared,
     * paused or completed. STARTED and ERROR are excluded.
     */
    fun canStart():Boolean {
        return playWhenReady
                && isAvailable
                && (playerState == STATE_PREPARED
                || playerState == STATE_PAUSED
                || playerState == STATE_PLAYBACKCOMPLETED)
    }

    fun seekTo(msec: Long) {
        exoPlayer.seekTo(msec)
    }

    fun start() {
        internalStart()
    }

    fun setPlayWhenReady(playReady:Boolean) {
        playWhenReady = playReady
    }

    fun pause() {
        exoPlayer.playWhenReady = false
        playerState = STATE_PAUSED
    }

    fun getCurrentTime():Int {
        return exoPlayer.currentPosition.toInt()
    }

    fun setDataSource(uri: Uri){
        Logger.t(this@ExoVideoView.javaClass.name).d(" uri is $uri: ")
        val factory = DefaultDataSourceFactory(Utils.appContext,
                Util.getUserAgent(Utils.appContext, Utils.appContext.packageName))
        mediaSource = ProgressiveMediaSource.Factory(factory)
                .createMediaSource(uri)
        // Preparing makes the listener report buffering and then ready, which leads to
        // internalStart.
        exoPlayer.prepare(mediaSource!!)
    }

    fun reTry(){
        if(mediaSource == null)return
        // Prepares the kept source again, for example after onError fired; does nothing if no
        // source was ever set.
        exoPlayer.prepare(mediaSource!!)
    }

    fun release(){
        playerState = STATE_IDEL
        // clear() disposes the subscriber subscriptions and any pending seek timer before the
        // player is released.
        compositeDisposable.clear()
        exoPlayer.release()
    }

    fun canPause():Boolean {
        return playerState == STATE_STARTED
    }

    /**
     * Private state codes used only for playerState inside this class.
     */
    companion object {
        private const val STATE_IDEL = 0
        private const val STATE_INITIALIZED = 1
        private const val STATE_PREPARED = 2
        private const val STATE_STARTED = 3
        private const val STATE_PAUSED = 4
        private const val STATE_ERROR = 5
        private const val STATE_PLAYBACKCOMPLETED = 6
    }
}
