/*
 * Plays one sound from a local file through ExoPlayer inside the startTime to endTime window, with
 * the same prepare, seekTo, start, pause and release flow as AudioPlayer. The player and media
 * source are lazy, and updateVolume in init already builds the player. prepare and seek hand their
 * emitters to ExoPrepareListener and ExoSeekListener, which remove themselves and complete them;
 * the first also sets duration and clamps endTime. start and pause toggle playWhenReady from
 * Handler timers.
 */
package com.jalvetec.laihuabase.utils.player

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.jalvetec.framework.utils.Utils
import com.jalvetec.laihuabase.model.Sound
import com.orhanobut.logger.Logger
import io.reactivex.Completable
import java.io.File

class ExoAudioPlayer(private val path: String, internal val sound: Sound):
    IAudioPlayer {

    /**
     * Created on first access and kept for the object's whole life.
     */
    internal val exoPlayer : SimpleExoPlayer by lazy {
        val trackSelector = DefaultTrackSelector()
        val simpleExoPlayer = SimpleExoPlayer.Builder(Utils.appContext).setTrackSelector(trackSelector).build()
        // only audio is played, so the first video renderer is disabled
        for (i in 0 until simpleExoPlayer.rendererCount) {
            val type = simpleExoPlayer.getRendererType(i)
            if (type == C.TRACK_TYPE_VIDEO) {
                Logger.d("deselect video track $i")
                // A fresh ParametersBuilder is applied, so only renderer i is disabled.
                trackSelector.setParameters(DefaultTrackSelector.ParametersBuilder()
                    .setRendererDisabled(i, true));
                break;
            }
        }
        // Looping sounds repeat the whole track; others keep the player's default repeat mode.
        if(sound.isLoop == true) {
            simpleExoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        }
        simpleExoPlayer
    }

    private val mediaSource by lazy {
        val dataSourceFactory = DefaultDataSourceFactory(Utils.appContext,
            Util.getUserAgent(Utils.appContext, Utils.appContext.packageName))
        ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.fromFile(File(path)))
    }
    /**
     * Written by ExoPrepareListener in milliseconds; it stays 0 until prepare completes.
     */
    internal var duration = 0
    var mState = State.Idle
    override var startTime = 0
    override var endTime = 0
    /**
     * Holds the last timeline position given to seekTo; start measures its delays from it.
     */
    private var currentPosition = 0

    private val handler = Handler()

    init {
        updateVolume()
    }

    override fun prepare(): Completable {
        return if (mState == State.Idle || mState == State.End) {
            Completable.create { emitter ->
                exoPlayer.prepare(mediaSource)
                // The emitter completes when loading stops, not on this call.
                exoPlayer.addListener(ExoPrepareListener(this, emitter))
            }
        } else{
            Completable.complete()
        }
    }

    /**
     * For a looping sound with startTime 1000 and duration 4000, time 10000 gives 9000 % 4000 =
     * 1000.
     */
    override fun seekTo(time: Int): Completable {
        currentPosition = time
        return if(time < startTime){
            internalSeek(0)
        }else if(time in startTime..endTime){
            // wrap around the track length for looping sounds
            internalSeek((time - startTime)%duration)
        } else{
            Completable.complete()
        }
    }

    private fun internalSeek(time: Int): Completable {
        return Completable.create {
            // ExoSeekListener removes itself after its seek, so each seek has its own listener.
            exoPlayer.addListener(ExoSeekListener(this, it))
            exoPlayer.seekTo(time.toLong())
        }
    }

    override fun start() {
        removeAllCallbacks()
        when {
            currentPosition < startTime -> {
                // For example, with currentPosition 0, startTime 500 and endTime 3000, playback
                // starts after 500 ms and pauses after 3000 ms.
                handler.postDelayed(startAction, (startTime - currentPosition).toLong())
                handler.postDelayed(pauseAction, (endTime - currentPosition).toLong())
            }
            startTime <= currentPosition && endTime >= currentPosition -> {
                internalStart()
                handler.postDelayed(pauseAction, (endTime - currentPosition).toLong())
            }
        }
    }


    private val pauseAction = Runnable {
        pause()
    }

    private val startAction = Runnable {
        internalStart()
    }

    override fun pause() {
        removeAllCallbacks()
        if (mState == State.Started) {
            // Setting playWhenReady to false halts output and keeps the position for the next
            // start.
            exoPlayer.playWhenReady = false
            mState = State.Paused
        }
    }


    private fun removeAllCallbacks(){
        handler.removeCallbacks(startAction)
        handler.removeCallbacks(pauseAction)
    }

    private fun internalStart() {
        // The state becomes Started at once, even while the player is still buffering.
        exoPlayer.playWhenReady = true
        mState = State.Started
    }

    override fun release() {
        removeAllCallbacks()
        exoPlayer.release()
        mState = State.End
    }

    override fun updateVolume() {
        sound.volume.run {
            // Converts the percentage to a gain, so 50 becomes 0.5f.
            val percent = this*1.0f/100
            exoPlayer.volume =  percent
        }
    }

    enum class State {
        Idle, Initialized, End,
        Error, Preparing,
        Prepared, Started,
        Paused, Stopped,
        PlaybackCompleted
    }
}
