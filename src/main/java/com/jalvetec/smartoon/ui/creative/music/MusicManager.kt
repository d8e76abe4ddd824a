/*
 * Drives one shared MediaPlayer for two kinds of track: online materials and local MusicData. At
 * most one of them is current, because setting one to a new non-null value clears the other and
 * starts playback. Playback state lives in mState, and every write pushes it to onStateChange
 * subscribers. The toggle methods choose between pausing, resuming and switching track. release
 * and end reset the player, and release also drops subscribers.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.media.MediaPlayer
import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.fullUrl
import com.jalvetec.laihuabase.utils.plusAssign
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

object MusicManager {

    private val mediaPlayer by lazy {
        MediaPlayer()
    }

    /**
     * A new non-null value clears the other track, then stores and plays. Null or the same value
     * is only stored, so reassigning the current track does not restart it. Clearing the other
     * field takes its else branch, so the two setters never call each other back.
     */
    var playingLocalMusic : MusicData? = null
        set(value) {
            if(value != null && field != value) {
                playingMusic = null
                field = value
                playMusic(value.path)
            }else{
                field = value
            }
        }

    var playingMusic : MediaMaterial? = null
        set(value) {
            if(value != null && field != value) {
                playingLocalMusic = null
                field = value
                // While a download is still running, isCached is false, so the URL is streamed
                // instead.
                val source = if(value.isCached()){ value.cacheFile().absolutePath }else{ value.fullUrl() }
                playMusic(source)
            }else{
                field = value
            }
        }

    var mState : State = State.NotInit
        internal set(state) {
            field = state
            publisher.onNext(state)
        }

    private val compositeDisposable = CompositeDisposable()

    private val publisher = PublishSubject.create<State>()

    enum class State {
        NotInit, Prepare, Pause, Playing, Complete,
    }

    /**
     * The reset returns the player to the idle state that setDataSource needs. The state stays
     * Prepare until the async prepared callback starts playback and sets Playing.
     */
    private fun playMusic(source: String) {
        mediaPlayer.reset()
        mediaPlayer.setOnPreparedListener {
            mediaPlayer.start()
            mState = State.Playing
        }
        mediaPlayer.setOnCompletionListener {
            mState = State.Complete
        }
        Logger.d("music source $source")
        mediaPlayer.setDataSource(source)
        mState = State.Prepare
        mediaPlayer.prepareAsync()
    }

    fun pause(music: MediaMaterial) {
        // Pauses only when this material is the current track and is playing. Any other track is
        // ignored.
        if (music.isPlaying() || music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        }
    }

    fun pause(music : MusicData) {
        if (music.isPlaying() || music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        }
    }

    fun pause() {
        if (mState == State.Playing) {
            mediaPlayer.pause()
            mState = State.Pause
        }
    }

    /**
     * A paused or completed current track resumes with start(). While it is still preparing,
     * nothing happens. A different track goes through the setter, which plays it.
     */
    fun toggleMusic(music: MediaMaterial) {
        playingLocalMusic = null
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else {
            if (playingMusic == music) {
                if (mState == State.Pause || mState == State.Complete) {
                    mediaPlayer.start()
                    mState = State.Playing
                }
            } else {
                playingMusic = music
            }
        }
    }

    fun toggleMusic(music: MusicData) {
        playingMusic = null
        if (music.isPlaying()) {
            mediaPlayer.pause()
            mState = State.Pause
        } else {
            if (playingLocalMusic == music) {
                if (mState == State.Pause || mState == State.Complete) {
                    mediaPlayer.start()
                    mState = State.Playing
                }
            } else {
                playingLocalMusic = music
            }
        }
    }

    fun onStateChange(): Observable<State> {
        // Each subscription is collected, so release() can cut every listener at once.
        return publisher.doOnSubscribe { disposable -> compositeDisposable += disposable }
    }

    fun release() {
        playingMusic = null
        playingLocalMusic = null
        mediaPlayer.reset()
        mState = State.NotInit
        // Clearing comes after NotInit is published, so subscribers still receive the final state.
        compositeDisposable.clear()
    }

    fun end() {
        // Both current tracks are cleared, so toggling the same track again starts it afresh.
        mediaPlayer.reset()
        playingMusic = null
        playingLocalMusic = null
        mState = State.NotInit
    }
}
