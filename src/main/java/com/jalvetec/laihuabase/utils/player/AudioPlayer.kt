/*
 * Plays one sound through an Android MediaPlayer only inside a window from startTime to endTime on
 * the caller's timeline, in milliseconds. The caller prepares through a Completable, then calls
 * seekTo with a timeline position, which is kept in currentPosition. Then start either plays now
 * or posts delayed start and pause runnables on the Handler. pause and release cancel those
 * runnables, and mState gates both prepare and pause.
 */
package com.jalvetec.laihuabase.utils.player

import android.media.MediaPlayer
import android.os.Handler
import com.jalvetec.laihuabase.model.Sound
import com.orhanobut.logger.Logger
import io.reactivex.Completable
import kotlin.math.min

class AudioPlayer(private val path: String, private val sound: Sound):IAudioPlayer {
    /**
     * Internal so AudioSeekCompleteListener can read its position; prepare swaps in a new instance
     * when the state is End.
     */
    internal var mediaPlayer = MediaPlayer()
    private var duration = 0
    var mState = State.Idle
    override var startTime = 0
    override var endTime = 0
    /**
     * Holds the last timeline position given to seekTo, even one past endTime; start measures its
     * delays from it.
     */
    private var currentPosition = 0

    private val handler = Handler()

    init {
        mediaPlayer.setDataSource(path)
        updateVolume()
    }

    /**
     * Only Idle or End re-prepares, End with a new player in place of the released one; from any
     * other state the returned Completable finishes at once without touching the player.
     */
    override fun prepare(): Completable {
        return if (mState == State.Idle || mState == State.End) {
            Completable.create { emitter ->
                if (mState == State.End) {
                    mediaPlayer = MediaPlayer()
                    updateVolume()
                }
                // reset returns the player to Idle, where setDataSource is allowed again.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(path)
                // Loads in the background; the Completable completes only from the prepared
                // listener below.
                mediaPlayer.prepareAsync()
                mediaPlayer.isLooping = sound.isLoop?:false
                mState = State.Preparing
                mediaPlayer.setOnPreparedListener {
                    Logger.d("prepare ")
                    duration = mediaPlayer.duration
                    mState = State.Prepared
                    if(!mediaPlayer.isLooping){
                        // A non-looping sound cannot play past its own length, so endTime is
                        // clamped to startTime plus the duration, e.g. endTime 9000 with startTime
                        // 2000 and a 6000 ms clip becomes 8000.
                        endTime = min(endTime, startTime + duration)
                    }
                    emitter.onComplete()
                }
            }
        } else{
            Completable.complete()
        }
    }

    /**
     * Maps timeline time to a clip offset: with startTime 2000, time 5000 seeks to 3000. Earlier
     * times seek to 0, and times past endTime do not seek.
     */
    override fun seekTo(time: Int): Completable {
        currentPosition = time
        return if(time < startTime){
                internalSeek(0)
            }else if(time in startTime..endTime){
                internalSeek(time - startTime)
            } else{
                Completable.complete()
            }
    }

    private fun internalSeek(time: Int): Completable {
        return Completable.create {
            mediaPlayer.setOnSeekCompleteListener(AudioSeekCompleteListener(this, it))
            mediaPlayer.seekTo(time)
        }
    }

    /**
     * With currentPosition 1000, startTime 3000 and endTime 8000, playback starts after 2000 ms
     * and pauses after 7000 ms; past endTime nothing is scheduled.
     */
    override fun start() {
        removeAllCallbacks()
        when {
            currentPosition < startTime -> {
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

    /**
     * Clearing callbacks first keeps a pending startAction from firing after the pause.
     */
    override fun pause() {
        removeAllCallbacks()
        if (mState == State.Started) {
            mediaPlayer.pause()
            mState = State.Paused
        }
    }


    private fun removeAllCallbacks(){
        handler.removeCallbacks(startAction)
        handler.removeCallbacks(pauseAction)
    }

    private fun internalStart() {
        mediaPlayer.start()
        mState = State.Started
    }

    /**
     * Callbacks are removed first so no posted runnable reaches the released player.
     */
    override fun release() {
        removeAllCallbacks()
        mediaPlayer.release()
        mState = State.End
    }

    override fun updateVolume() {
        sound.volume.run {
            // Volume is read as a percentage, so 50 becomes 0.5f on both channels.
            val percent = this*1.0f/100
            mediaPlayer.setVolume(percent, percent)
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
