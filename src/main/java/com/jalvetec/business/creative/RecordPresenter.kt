/*
 * Drives a record screen around RecordTool for the given uuid. startRecord shows a four-tick
 * countdown, on the bottom timer for a fresh take or on the center timer when continuing, and when
 * it ends starts the view's preview and then recording. stopRecord stops RecordTool on an io
 * thread, and listenRecord plays back the cached record file through a MediaPlayer.
 * bottomTimerDisposable and mediaPlayer each hold at most one live countdown or player, and
 * release drops both on teardown.
 */
package com.jalvetec.business.creative

import android.media.AudioManager
import android.media.MediaPlayer

import com.jalvetec.business.creative.recorder.RecordTool
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

class RecordPresenter(val view: RecordView, val duration: Long, val uuid: String) : BasePresenter() {

    interface RecordView {
        fun showRecordingState()
        fun showCompleteRecordState()
        fun saveFile()
        fun startPreview(isReset: Boolean = false, isChipContent: Boolean = false)
        fun pausePreview()
        fun onProgress(total: Int, progress: Int)
        fun startBottomTimer()
        fun showBottomTimer(progress: Long)
        fun startCenterTimer()
        fun showCenterTimer(progress: Long)
        fun stopCenterTimer(isContinue: Boolean, reset: Boolean)
        fun stopBottomTimer(isContinue: Boolean, reset: Boolean)
        fun listenStop()
    }

    /**
     * Replaced on each playback; stopPlay releases the previous player before a new one is
     * created.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val TOTAL_PROGRESS = 100


    private val recordTool = RecordTool(uuid)
    private var currentTime: Long = 0

    // 标志是否在试听
    var isTryListen = false

    /**
     * The pending countdown, kept so that stopRecord, quitRecord, release or a later startRecord
     * can cancel it before it starts recording.
     */
    private var bottomTimerDisposable: Disposable? = null


    /**
     * reset only takes effect when isContinue is false. In that case the state goes back to
     * STATUS_READY at once, and resetRecord runs instead of startRecord when the countdown ends.
     */
    fun startRecord(isContinue: Boolean = false, reset: Boolean = false) {
        if (!isContinue) {
            view.startBottomTimer()
            // 在底部开启时间线
            if (reset) {
                // 重新录制，重置录音状态
                recordTool.setState(RecordTool.Status.STATUS_READY)
                currentTime = 0
            }
        } else {
            view.startCenterTimer()
        }
        // Cancelling first keeps two countdowns from both starting the recorder.
        cancelBottomCancelTimer()
        // interval emits 0, 1, 2, 3 one second apart, and map turns them into 4, 3, 2, 1. take(4)
        // completes right after the fourth tick, about three seconds in.
        bottomTimerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .map {
                    4 - it
                }
                .take(4)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Subtracting one means the timer shows 3, 2, 1, 0.
                    if (!isContinue) view.showBottomTimer(it -1) else view.showCenterTimer(it - 1)
                }, {}, {
                    // Preview starts before the timer is stopped and recording begins.
                    view.startPreview(isReset = reset)
                    //开始录音
                    if (!isContinue) {
                        view.stopBottomTimer(isContinue, reset)
                        if (reset) {
                            currentTime = 0
                            recordTool.resetRecord()
                        } else {
                            recordTool.startRecord()
                        }
                    } else {
                        view.stopCenterTimer(isContinue, reset)
                        recordTool.startRecord()
                    }
                    view.showRecordingState()
                })
    }

    /**
     * saveFile is called on the main thread before recordTool.stopRecord runs on the io thread. A
     * failure is only logged, and showCompleteRecordState is not called.
     */
    fun stopRecord() {
        cancelBottomCancelTimer()
        view.saveFile()
        Observable.just(true)
                .map {
                    val thread = Thread.currentThread()
                    Logger.d("record 当前线程为" + thread.name)
                    recordTool.stopRecord()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.d("record 录音文件生成成功")
                    view.showCompleteRecordState()
                }, {
                    Logger.d("record 录音文件生成失败")
                    Logger.d("record ${it.toString()}")
                })
    }

    private fun cancelBottomCancelTimer() {
        if (bottomTimerDisposable != null && !bottomTimerDisposable!!.isDisposed) {
            bottomTimerDisposable!!.dispose()
        }
        // Cleared even when already disposed, so repeated calls are harmless.
        bottomTimerDisposable = null
    }


    fun listenRecord() {
        isTryListen = true
        val file = CacheMgr.getRecordFileAbsolutePath(uuid)
        Logger.d("record 试听录音文件")
        Logger.d("record 录音文件路劲${file}")
        startDiskFilePlayMusic(file)
    }

    private fun startDiskFilePlayMusic(filePath: String) {
        stopPlay()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.let {
            try {
                it.setDataSource(filePath)
                it.setAudioStreamType(AudioManager.STREAM_MUSIC)
                // Playback starts only in the prepared listener, which also restarts the preview
                // with isReset true. On completion the player is released before listenStop is
                // called.
                it.prepareAsync()
                it.setOnPreparedListener {
                    Logger.d("record 开始播放录音文件")
                    it.start()
                    view.startPreview(isReset = true)
                }
                it.setOnCompletionListener {
                    stopPlay()
                    view.listenStop()
                }
            } catch (e: IOException) {
                isTryListen = false
                e.printStackTrace()
            }
        }
    }

    private fun stopPlay() {
        // stop is called only while the player is playing, but release runs on every non-null
        // player.
        if (mediaPlayer != null && mediaPlayer?.isPlaying!!) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null

    }

    fun isRecording(): Boolean {
        return recordTool.isAudioRecording()
    }

    /**
     * Frees the player and the countdown; RecordTool is left as it is.
     */
    fun release() {
        stopPlay()
        cancelBottomCancelTimer()
    }

    fun isComplete(): Boolean {
        return recordTool.isComplete()
    }

    /**
     * Pauses preview and recording together so the two stay in step; a running countdown is
     * cancelled so it cannot start recording again.
     */
    fun quitRecord() {
        cancelBottomCancelTimer()
        view.pausePreview()
        recordTool.pauseRecord()
    }
}
