/*
 * Runs a screen that records audio into a cache file named by a random id and then plays it back,
 * sending every step to a RecordView. startRecord shows a four-second countdown before recording
 * begins. A 100 ms timer then adds to the elapsed time until onPause or stopRecord cancels it.
 * stopRecord finishes the file on an io thread. Playback runs startDiskFilePlayMusic, then
 * prepare, then playRecord, while a ValueAnimator passes the position to the view. The State enum
 * decides which playback calls act, and release stops both recording and playback.
 */
package com.jalvetec.smartoon.ui.share.record

import android.animation.ValueAnimator
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.animation.LinearInterpolator
import com.jalvetec.business.creative.recorder.RecordTool
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class RecordPresenter(val view: RecordView) : BasePresenter() {

    private val recordTool: RecordTool
    /**
     * Tracks playback only; recording status is held in recordTool.state.
     */
    var state = State.NOT_INIT
    private var mediaPlayer: MediaPlayer? = null
    private var valueAnimator: ValueAnimator? = null
    private var bottomTimerDisposable: Disposable? = null
    private var recordTimeTimerDisposable: Disposable? = null
    /**
     * Elapsed recording time in milliseconds, raised by 100 on each record-timer tick and kept
     * across pauses unless a reset starts over.
     */
    private var time = 0L
    /**
     * RecordTool and filePath both use this id, so playback reads the same recording that was
     * captured.
     */
    val uuid = UUID.randomUUID().toString()

    enum class State {
        NOT_INIT,
        PREPARING,
        READY,
        PLAYING,
        PAUSE,
        END
    }

    init {
        recordTool = RecordTool(uuid)
    }

    fun startRecord(isContinue: Boolean = false, reset: Boolean = false) {
        view.startCenterTimer()
        // Only a reset that is not a continue clears the tool status and the time; any other start
        // keeps the time already counted.
        if (!isContinue && reset) {
            recordTool.state = RecordTool.Status.STATUS_READY
            time = 0
        }
        cancelBottomCancelTimer()
        // countdown shown before the recording actually starts
        bottomTimerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .map {
                // interval emits 0, 1, 2, 3, which map to 4, 3, 2, 1, and take(4) completes right
                // after the fourth tick.
                4 - it
            }
            .take(4)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The view receives 3, 2, 1, 0.
                view.showCenterTimer(it - 1)
            }, {
            }, {
                // Runs on the main thread once the countdown completes; the recording timer starts
                // in the same step as the tool.
                view.stopCenterTimer(isContinue, reset)
                startRecordTimer()
                if (!isContinue && reset) {
                    time = 0
                    recordTool.resetRecord()
                } else {
                    recordTool.startRecord()
                }
                view.showRecordingState()
                view.toggleRecordStateUi(recordTool.state)
            })
    }

    private fun startRecordTimer() {
        cancelRecordTimer()
        recordTimeTimerDisposable = Observable.interval(0, 100, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d("progress = $it")
                // Each tick is counted as 100 ms. The first tick has no delay, so the time reads
                // 100 right away.
                time += 100
                view.updateRecordTime(time)
            }
    }

    private fun cancelRecordTimer() {
        if (recordTimeTimerDisposable != null && !recordTimeTimerDisposable!!.isDisposed) {
            recordTimeTimerDisposable!!.dispose()
        }
        recordTimeTimerDisposable = null
    }

    fun onPause() {
        cancelRecordTimer()
        cancelBottomCancelTimer()
        recordTool.pauseRecord()
        view.toggleRecordStateUi(recordTool.state)
    }

    fun stopRecord() {
        cancelRecordTimer()
        cancelBottomCancelTimer()
        // The view is asked to save before the io-thread stop below has finished the file.
        view.saveFile()
        Observable.just(true)
            .map {
                Logger.d("record \u5f53\u524d\u7ebf\u7a0b\u4e3a" + Thread.currentThread().name)
                // Runs on an io thread. A failure goes to the error handler, which only logs it,
                // so the complete state is never shown.
                recordTool.stopRecord()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.d("record \u5f55\u97f3\u6587\u4ef6\u751f\u6210\u6210\u529f")
                view.showCompleteRecordState()
            }, {
                Logger.d("record \u5f55\u97f3\u6587\u4ef6\u751f\u6210\u5931\u8d25")
                Logger.d("record " + it.toString())
            })
    }

    private fun cancelBottomCancelTimer() {
        if (bottomTimerDisposable != null && !bottomTimerDisposable!!.isDisposed) {
            bottomTimerDisposable!!.dispose()
        }
        bottomTimerDisposable = null
    }

    /**
     * Property initializers run in order, so uuid is already set here.
     */
    val filePath: String = CacheMgr.getRecordFileAbsolutePath(uuid)

    /**
     * Swaps in a player prepared synchronously and leaves it in mediaPlayer. stopPlay set state to
     * NOT_INIT, so playRecord ignores this player until startDiskFilePlayMusic replaces it.
     * Returns 0 if the source cannot be read.
     */
    fun getDuration(): Int {
        stopPlay()
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer!!.setDataSource(filePath)
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.prepare()
            return mediaPlayer!!.duration
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return 0
    }

    fun startDiskFilePlayMusic() {
        stopPlay()
        mediaPlayer = MediaPlayer()
        try {
            state = State.PREPARING
            mediaPlayer!!.setDataSource(filePath)
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // Preparation is asynchronous, and once it finishes the listener below starts playback
            // at once through playRecord.
            mediaPlayer!!.prepareAsync()
            mediaPlayer!!.setOnPreparedListener {
                state = State.READY
                Logger.d("record \u5f00\u59cb\u64ad\u653e\u5f55\u97f3\u6587\u4ef6")
                playRecord()
            }
            // The END state, with the time reset to 0, lets playRecord start a replay later.
            mediaPlayer!!.setOnCompletionListener {
                Logger.d("setOnCompletionListener")
                cancelAnim()
                state = State.END
                view.togglePlayStateUi(state)
                view.updateTime(0)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun playRecord() {
        // Calls made while NOT_INIT, PREPARING or PLAYING do nothing.
        if (state != State.READY && state != State.PAUSE && state != State.END) {
            return
        }
        val progress = view.progress
        val mp = mediaPlayer ?: return
        // Playback starts at the view's position, so resuming after a pause or replaying after END
        // begins wherever the view's progress shows.
        mp.seekTo(progress)
        mp.start()
        state = State.PLAYING
        startTimer(view.progress, mp.duration)
        view.togglePlayStateUi(state)
    }

    private fun startTimer(progress: Int, duration: Int) {
        cancelAnim()
        // Counts linearly in milliseconds from the start position to the end. For example,
        // progress 2000 and duration 5000 run for 3000 ms, from 2000 to 5000.
        valueAnimator = ValueAnimator.ofInt(progress, duration)
        valueAnimator?.let {
            it.duration = (duration - progress).toLong()
            it.interpolator = LinearInterpolator()
            it.addUpdateListener {
                val value = it.animatedValue as Int
                view.updateTime(value)
            }
            it.start()
        }
    }

    private fun cancelAnim() {
        valueAnimator?.cancel()
        valueAnimator = null
    }

    fun stopPlay() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException on an unprepared player; catching it lets
                // release still run.
                mediaPlayer!!.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            mediaPlayer!!.release()
        }
        // Every teardown lands on NOT_INIT, so playRecord needs a new prepare first.
        state = State.NOT_INIT
        mediaPlayer = null
    }

    fun isPlayingRecord() = state == State.PLAYING

    /**
     * Also true while recording is paused, not only while capturing.
     */
    fun isRecording() = recordTool.isPause || recordTool.isAudioRecording

    fun isAudioRecording() = recordTool.isAudioRecording

    fun release() {
        stopPlay()
        cancelAnim()
        cancelBottomCancelTimer()
        cancelRecordTimer()
        time = 0L
        // Resets the tool after both timers are cancelled, so no pending callback can restart it.
        recordTool.reset()
    }

    fun isComplete() = recordTool.isComplete

    fun onPausePlayRecord() {
        // Only a playing player is paused; cancelling the animator freezes the view's time where
        // the player stopped.
        if (state == State.PLAYING) {
            val mp = mediaPlayer ?: return
            cancelAnim()
            mp.pause()
            state = State.PAUSE
            view.togglePlayStateUi(state)
        }
    }

    fun isPauseRecord() = state == State.PAUSE

    fun isEnd() = state == State.END

    interface RecordView {
        fun stopCenterTimer(isContinue: Boolean, reset: Boolean)
        fun updateRecordTime(progress: Long)
        fun startCenterTimer()
        fun saveFile()
        val progress: Int
        fun updateTime(progress: Int)
        fun showCompleteRecordState()
        fun showRecordingState()
        fun showCenterTimer(progress: Long)
        fun toggleRecordStateUi(state: RecordTool.Status)
        fun togglePlayStateUi(state: State)
    }
}
