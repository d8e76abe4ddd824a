/*
 * Runs a voice-recording screen. Button taps and back presses go to a RecordPresenter, and this
 * activity implements the presenter's view callbacks. Each state callback first calls hideAllView
 * and then shows only its own controls, so the screen reflects the last state reported. A preview
 * layout plays beside the recording. Recording starts as soon as init runs. Using the result reads
 * the cached file's duration, appends a Sound to the current template and finishes with RESULT_OK.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.business.creative.RecordPresenter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_record.*
import java.util.UUID

class RecordActivity : BaseActivity<RecordPresenter>(), RecordPresenter.RecordView, View.OnClickListener {

    override fun getResId(): Int = R.layout.activity_record
    /**
     * The template id passed here is the same id that useRecord later uses to find the recorded
     * file, so both refer to one recording.
     */
    private val presenter: RecordPresenter = RecordPresenter(this, 20000L, SceneEntitySetMgr.mTemplateModel.id)

    override fun init(savedInstanceState: Bundle?) {
        presenter.startRecord()
        btnBack.setOnClickListener(this)
        btnCompleteRecord.setOnClickListener(this)
        btnPauseRecord.setOnClickListener(this)
        btnListenRecord.setOnClickListener(this)
        btnUseRecord.setOnClickListener(this)
        btnResetRecord.setOnClickListener(this)
        btnQuit.setOnClickListener(this)
        btnContinueRecord.setOnClickListener(this)
        btnGiveUp.setOnClickListener(this)
        btnUse.setOnClickListener(this)
        centerTimerView.setStrokeWidth(dip2px(5f))
        bottomTimerView.setStrokeWidth(dip2px(5f))
        updateOptimized(previewLayout)
        previewLayout.isShowPlayBtn = false
        previewLayout.isEnableControllerLayout = false
        // If the preview ends while isTryListen is set, it was a listen-back, so only the flag is
        // cleared. Otherwise the preview ran out during recording, so recording is stopped.
        previewLayout.setOnCompleteListener {
            if (presenter.isTryListen) {
                presenter.isTryListen = false
            } else {
                presenter.stopRecord()
            }
        }
    }

    /**
     * Horizontal templates get a 160dp top margin, zero side margins and a 9:16 dimension ratio.
     * Other templates are changed only on notched screens, where the top margin is set. The params
     * object is edited in place.
     */
    private fun updateOptimized(layout: View) {
        val layoutParams = layout.layoutParams as ConstraintLayout.LayoutParams
        if (ValueOf.TemplateOptimized.horizontal == SceneEntitySetMgr.mTemplateModel.optimized) {
            layoutParams.topMargin = ViewUtils.dip2px(160f)
            layoutParams.dimensionRatio = "W,9:16"
            layoutParams.leftMargin = ViewUtils.dip2px(0f)
            layoutParams.rightMargin = ViewUtils.dip2px(0f)
        } else if (hasNotchInScreen()) {
            layoutParams.topMargin = ValueOf.NotchScreen.MARGIN_TOP
        }
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setHideNavigation(true)
        activityConfig.setStatusBarTransparent(true)
        activityConfig.setPortraitScreenOrientation(true)
    }

    /**
     * While recording, only pause and complete are offered.
     */
    override fun showRecordingState() {
        Logger.d("record 录音中...")
        hideAllView()
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.recording)
        btnPauseRecord.visibility = View.VISIBLE
        btnCompleteRecord.visibility = View.VISIBLE
    }

    override fun startPreview(isReset: Boolean, isChipContent: Boolean) {
        previewLayout.startPreview(isReset, isChipContent, false)
    }

    /**
     * The progress value is shown as plain text, and maskView is made visible together with the
     * centre timer.
     */
    override fun showCenterTimer(progress: Long) {
        hideAllView()
        centerTimerView.visibility = View.VISIBLE
        maskView.visibility = View.VISIBLE
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.recording)
        btnPauseRecord.visibility = View.VISIBLE
        centerTimerView.setText(progress.toString())
    }

    override fun startCenterTimer() {
        centerTimerView.startTimer()
    }

    /**
     * Both flags are unused here; the timer is just stopped.
     */
    override fun stopCenterTimer(isContinue: Boolean, reset: Boolean) {
        centerTimerView.stopTimer()
    }

    override fun showCompleteRecordState() {
        Logger.d("record 录音完成")
        hideAllView()
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.record_complete)
        btnUseRecord.visibility = View.VISIBLE
        btnResetRecord.visibility = View.VISIBLE
        btnListenRecord.visibility = View.VISIBLE
    }

    private fun showGiveUpState() {
        hideAllView()
        btnGiveUp.visibility = View.VISIBLE
        btnUse.visibility = View.VISIBLE
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.dialog_title_do_you_use_the_recording)
    }

    override fun listenStop() {
        //ignore
    }

    private fun showQuitState() {
        hideAllView()
        btnQuit.visibility = View.VISIBLE
        btnContinueRecord.visibility = View.VISIBLE
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.dialog_title_give_up_the_recording)
    }

    /**
     * The bottom timer shows its progress as text under the record label, with no action buttons.
     */
    override fun showBottomTimer(progress: Long) {
        Logger.d("record 准备开始录音")
        hideAllView()
        bottomTimerView.visibility = View.VISIBLE
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.record)
        bottomTimerView.setText(progress.toString())
    }

    override fun startBottomTimer() {
        bottomTimerView.startTimer()
    }

    override fun stopBottomTimer(isContinue: Boolean, reset: Boolean) {
        bottomTimerView.stopTimer()
    }

    /**
     * Only a status text is shown; no file work happens in this method.
     */
    override fun saveFile() {
        Logger.d("record 录音文件生成中...")
        hideAllView()
        currentRecordStateTv.visibility = View.VISIBLE
        currentRecordStateTv.text = getString(R.string.recording_file_generation)
    }

    override fun pausePreview() {
        previewLayout.pausePreview()
    }

    override fun onProgress(total: Int, progress: Int) {
    }

    /**
     * Views are matched by identity. Pause takes the same path as back during recording: quit the
     * recording and ask whether to leave. Reset restarts recording with the reset flag and also
     * resets the preview's time. Both use buttons call useRecord, and both quit and give-up finish
     * without setting a result.
     */
    override fun onClick(v: View) {
        when (v) {
            btnCompleteRecord -> completeRecord()
            btnPauseRecord -> {
                presenter.quitRecord()
                showQuitState()
            }
            btnListenRecord -> presenter.listenRecord()
            btnBack -> onBackPressed()
            btnContinueRecord -> presenter.startRecord(true)
            btnQuit -> finish()
            btnResetRecord -> {
                presenter.startRecord(false, true)
                previewLayout.resetTime()
            }
            btnGiveUp -> finish()
            btnUse -> useRecord()
            btnUseRecord -> useRecord()
        }
    }

    /**
     * Recording is stopped before the preview is paused.
     */
    private fun completeRecord() {
        presenter.stopRecord()
        pausePreview()
    }

    /**
     * Any earlier recording is removed from the template before the new one is added.
     */
    private fun useRecord() {
        if (SceneEntitySetMgr.hasRecord()) {
            SceneEntitySetMgr.removeRecord()
        }
        val path = CacheMgr.getRecordFileAbsolutePath(SceneEntitySetMgr.mTemplateModel.id)
        val mediaPlayer = MediaPlayer()
        var duration = 0
        // prepare runs synchronously, so duration is read right away. If it throws, duration stays
        // 0 and the Sound is still added with that length.
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            duration = mediaPlayer.duration
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs after the try block whether or not it failed, because the exception is caught
        // above.
        mediaPlayer.release()
        val sound = Sound(
            UUID.randomUUID().toString(), path, 0, duration,
            ValueOf.SoundType.common, "", false, 80
        )
        // If the template's sound list is null, nothing is added but RESULT_OK is still returned.
        SceneEntitySetMgr.mTemplateModel.sound?.add(sound)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Back while recording quits and shows the leave prompt. Back after completion shows the
     * use-or-give-up prompt. Otherwise default back handling applies.
     */
    override fun onBackPressed() {
        if (presenter.isRecording()) {
            presenter.quitRecord()
            showQuitState()
        } else if (presenter.isComplete()) {
            showGiveUpState()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Covers every state view but not previewLayout, which stays visible in all states.
     */
    private fun hideAllView() {
        currentRecordStateTv.visibility = View.GONE
        btnUseRecord.visibility = View.GONE
        btnResetRecord.visibility = View.GONE
        btnListenRecord.visibility = View.GONE
        btnPauseRecord.visibility = View.GONE
        btnCompleteRecord.visibility = View.GONE
        bottomTimerView.visibility = View.GONE
        btnQuit.visibility = View.GONE
        btnContinueRecord.visibility = View.GONE
        btnGiveUp.visibility = View.GONE
        btnUse.visibility = View.GONE
        centerTimerView.visibility = View.GONE
        maskView.visibility = View.GONE
    }

    /**
     * Cancelling the preview and releasing the presenter here stops playback and recording work
     * once the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        previewLayout.cancelPreview()
        presenter.release()
    }
}
