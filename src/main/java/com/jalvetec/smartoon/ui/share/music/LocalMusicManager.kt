/*
 * Plays one MusicData at a time through a single lazily created MediaPlayer and tracks whether the
 * music list is in single or multi select mode. Assigning playingMusic resets the player, loads
 * the new path and prepares it asynchronously; the prepared and completion listeners then move
 * mState forward. Every mState change is pushed to a PublishSubject, which callers observe through
 * onStateChange. release() stops playback, restores single select mode and disposes every
 * subscription made through onStateChange.
 */
package com.jalvetec.smartoon.ui.share.music

import android.media.MediaPlayer
import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.utils.plusAssign
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * 音乐播放和选择的中间管理类
 **/

object LocalMusicManager {
    private val publisher = PublishSubject.create<State>()

    enum class Model {
        SINGLE_SELECT, MULTI_SELECT
    }


    enum class State {
        //未初始化
        NotInit,
        //准备中
        Prepare,
        //已暂停
        Pause,
        //播放中
        Playing,
        //播放完成
        Complete
    }

    var mModel = Model.SINGLE_SELECT

    //播放的音乐。不同时间，只有一首音乐在播放或暂停
    var playingMusic: MusicData? = null
        set(value) {
            // Assigning the same music again does nothing, and assigning null only clears the
            // field, so stopMusic must reset the player itself.
            if (field != value) {
                field = value
                value?.let {
                    // The player may still hold the previous source, and setDataSource needs a
                    // reset player.
                    mediaPlayer.reset()
                    mediaPlayer.setOnPreparedListener {
                        mediaPlayer.start()
                        mState = State.Playing
                    }

                    mediaPlayer.setOnCompletionListener {
                        mState = State.Complete
                    }

                    val path = it.path
                    mediaPlayer.setDataSource(path)
                    // Prepare lasts until the prepared listener starts playback and switches to
                    // Playing.
                    mState = State.Prepare
                    mediaPlayer.prepareAsync()
                }
            }
        }

    //当前播放音乐的状态
    var mState = State.NotInit
        /**
         * The subject keeps no last value, so a new subscriber sees only later changes, not the
         * current state.
         */
        private set(value) {
            field = value
            publisher.onNext(value)
        }

    private val compositeDisposable = CompositeDisposable()

    private val mediaPlayer by lazy {
        MediaPlayer()
    }


    fun release() {
        stopMusic()
        mModel = Model.SINGLE_SELECT
        compositeDisposable.clear()
    }

    /**
     * 播放/暂停音乐
     */
    fun toggleMusic(music: MusicData) {
        when {
            // If the same music is still in Prepare, no branch acts, so repeated taps during
            // loading are ignored.
            music.isPlaying() -> {  //音乐正在播放则暂停
                mediaPlayer.pause()
                mState = State.Pause
            }
            music == playingMusic -> { //播放的是同一首音乐且在暂停或完成状态则继续播放
                if (mState == State.Pause || mState == State.Complete) {
                    mediaPlayer.start()
                    mState = State.Playing
                }
            }
            else -> {
                playingMusic = music
            }
        }

    }

    fun onStateChange(): Observable<State> {
        // Each subscription is kept so release() can dispose it.
        return publisher.doOnSubscribe {
            compositeDisposable += it
        }
    }

    fun stopMusic() {
        playingMusic = null
        mediaPlayer.reset()
        mState = State.NotInit
    }

    fun toggleModel() {
        mModel = if (mModel == Model.SINGLE_SELECT) {
            Model.MULTI_SELECT
        } else {
            Model.SINGLE_SELECT
        }
    }

    fun isSingleModel() = mModel == Model.SINGLE_SELECT

}


fun MusicData.isPlaying() = this == LocalMusicManager.playingMusic
        && LocalMusicManager.mState == LocalMusicManager.State.Playing

fun MusicData.isPrepare() = this == LocalMusicManager.playingMusic
        && LocalMusicManager.mState == LocalMusicManager.State.Prepare
