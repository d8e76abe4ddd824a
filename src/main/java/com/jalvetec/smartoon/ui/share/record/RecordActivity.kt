/*
 * Drives an audio recording screen: button clicks call into a RecordPresenter, and the presenter
 * calls back through the RecordView methods to swap which controls are visible and to update the
 * state text, the timers and the playback seek bar. A start press shows a countdown view; the
 * presenter then switches to recording controls, lets the take be paused and resumed, and reports
 * saving and completion through saveFile and showCompleteRecordState. After completion the take
 * can be played, reset or passed on with its path and duration to EditRecordFileNameActivity,
 * whose OK result closes this screen. The isTimer flag is shared between the countdown callbacks,
 * reset and back handling.
 */
package com.jalvetec.smartoon.ui.share.record

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.jalvetec.business.creative.recorder.RecordTool
import com.jalvetec.business.creative.recorder.RecordTool.Status.*
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_share_record.*
import java.text.DecimalFormat

/**
 * 录制音频界面
 */
class RecordActivity : BaseActivity<RecordPresenter>(), RecordPresenter.RecordView, View.OnClickListener,
	FrequencySeekBar.OnProgressChangeListener {

	/**
	 * Set true by startCenterTimer and cleared by stopCenterTimer and reset; onBackPressed reads
	 * it to decide whether a back press resets the screen.
	 */
	private var isTimer = false // 标记是否是中心定时器


	/**
	 * Created eagerly with this activity as its view, so every recording and playback action goes
	 * through this one instance.
	 */
	private val presenter = RecordPresenter(this)

	/**
	 * Lazy so that getString runs on first use, after the activity has its resources, rather than
	 * during construction.
	 */
	private val HINT_RECORD by lazy { getString(R.string.record) }

	private val HINT_RECORDING by lazy { getString(R.string.recording) }

	private val HINT_RECORD_PAUSE by lazy { getString(R.string.recording_pause) }

	private val HINT_RECORD_COMPLETE by lazy { getString(R.string.record_complete) }

	private val HINT_RECORD_FILE_SAVING by lazy { getString(R.string.recording_file_generation) }

	/**
	 * Only PLAYING shows the pause icon; PAUSE, END and NOT_INIT all show the play icon, and any
	 * other state leaves the icon unchanged.
	 */
	override fun togglePlayStateUi(state: RecordPresenter.State) {
		when (state) {
			RecordPresenter.State.PLAYING -> {
				btn_listen.setImageResource(R.drawable.ic_record_pause)
			}
			RecordPresenter.State.PAUSE -> {
				btn_listen.setImageResource(R.drawable.ic_record_play)
			}
			RecordPresenter.State.END -> {
				btn_listen.setImageResource(R.drawable.ic_record_play)
			}
			RecordPresenter.State.NOT_INIT -> {
				btn_listen.setImageResource(R.drawable.ic_record_play)
			}
			else -> {}
		}
	}


	/**
	 * READY and START look the same to the user; any status other than these three leaves the text
	 * and icon as they were.
	 */
	override fun toggleRecordStateUi(state: RecordTool.Status) {
		when (state) {
			STATUS_READY -> {
				tv_record_state.text = HINT_RECORDING
				btn_pause.setImageResource(R.drawable.ic_record_pause)
			}
			STATUS_START -> {
				tv_record_state.text = HINT_RECORDING
				btn_pause.setImageResource(R.drawable.ic_record_pause)
			}
			STATUS_PAUSE -> {
				tv_record_state.text = HINT_RECORD_PAUSE
				btn_pause.setImageResource(R.drawable.ic_record_play)
			}
			else -> {
			}
		}
	}

	/**
	 * Milliseconds become zero-padded minutes and seconds, e.g. 125000 → 125 s → "02:05"; minutes
	 * are not wrapped at an hour.
	 */
	override fun updateRecordTime(progress: Long) {
		val second = progress / 1000
		val minute = second / 60
		val sec = second % 60
		val df = DecimalFormat("00")
		tv_record_duration.text = "${df.format(minute)}:${df.format(sec)}"
	}

	/**
	 * Formats the playback position the same way and also moves the seek bar, whose range is set
	 * in milliseconds by showCompleteRecordState.
	 */
	@SuppressLint("SetTextI18n")
	override fun updateTime(progress: Int) {
		Logger.d("updateTime progress = $progress")
		val second = progress.toLong() / 1000
		val minute = second / 60
		val sec = second % 60
		val df = DecimalFormat("00")
		tv_current_duration.text = "${df.format(minute)}:${df.format(sec)}"
		pb_record.setProgress(progress)
	}

	/**
	 * Clears the flag and stops the countdown view; visibility is left for the presenter's next
	 * callback.
	 */
	override fun stopCenterTimer(isStop: Boolean, reset : Boolean) {
		isTimer = false
		centerTimerView.stopTimer()
	}

	/**
	 * Hides every control first so that the countdown is the only one visible.
	 */
	override fun startCenterTimer() {
		isTimer = true
		hideAllView()
		centerTimerView.visibility = View.VISIBLE
		centerTimerView.startTimer()
	}


	/**
	 * Every button goes to onClick and seek bar drags go to the FrequencySeekBar callbacks; the
	 * stroke width is converted from dp to pixels.
	 */
	override fun init(savedInstanceState: Bundle?) {
		btn_start_record.setOnClickListener(this)
		btn_pause.setOnClickListener(this)
		btn_recording.setOnClickListener(this)
		centerTimerView.setStrokeWidth(dip2px(7f))
		centerTimerView.setTextSize(80f)
		btn_reset.setOnClickListener(this)
		btn_listen.setOnClickListener(this)
		btn_next.setOnClickListener(this)
		btnBack.setOnClickListener(this)
		pb_record.setOnProgressChangeListener(this)

	}

	override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
		super.initActivityConfig(activityConfig)
		activityConfig.run {
			setHideNavigation(true)
			setStatusBarTransparent(true)
			setPortraitScreenOrientation(true)
		}
	}

	override fun getResId(): Int {
		return R.layout.activity_share_record
	}


	@SuppressLint("SetTextI18n")
	override fun showRecordingState() {
		setVisible(false, btn_start_record, centerTimerView)
		setVisible(true, btn_recording, tv_record_duration, btn_pause)
	}

	override fun onClick(v: View) {
		when (v) {
			btnBack -> {
				onBackPressed()
			}
			// Shows the countdown view at once and asks for a fresh take (isContinue = false).
			btn_start_record -> {
				btn_start_record.setVisible(false)
				centerTimerView.setVisible(true)
				tv_record_state.text = HINT_RECORDING
				presenter.startRecord(isContinue = false)
			}
			// Pauses while audio is being recorded; otherwise resumes the same take.
			btn_pause -> {
				if (presenter.isAudioRecording()) {
					presenter.onPause()
				} else {
					presenter.startRecord(isContinue = true, reset = false)
				}
			}
			// Syncs the listen icon with the presenter's current state before stopping.
			btn_recording -> {
				togglePlayStateUi(presenter.state)
				presenter.stopRecord()
			}
			btn_reset -> {
				tv_record_state.text = HINT_RECORD
				presenter.stopPlay()
				// Reset stops playback first, then restarts recording with reset = true so the
				// previous take is discarded.
				presenter.startRecord(isContinue = false, reset = true)
			}
			// A running playback is paused; a paused or ended one is played again through
			// playRecord; any other state starts playback from the file on disk.
			btn_listen -> {
				if (presenter.isPlayingRecord()) {
					presenter.onPausePlayRecord()
				} else {
					if (presenter.isPauseRecord() || presenter.isEnd()) {
						presenter.playRecord()
					} else {
						presenter.startDiskFilePlayMusic()
					}
				}
			}

			// The request code 100 is the one onActivityResult checks.
			btn_next -> {
				val intent = Intent(this, EditRecordFileNameActivity::class.java)
				intent.putExtras(bundleOf("filePath" to presenter.filePath, "duration" to presenter.getDuration()))
				startActivityForResult(intent, 100)
				overridePendingTransition(R.anim.anim_enter_right, R.anim.anim_exit_left)
			}
		}
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// An OK result from the next screen closes this one; a cancel keeps it open.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			finish()
		}
	}

	override fun onBackPressed() {
		// A back press is ignored while the countdown is running and the presenter reports
		// recording; otherwise the checks run in order: countdown → reset, recording → pause and
		// ask, complete → confirm discard, else leave.
		if (!isTimer || !presenter.isRecording()) {

			if (isTimer) {
				reset()
			} else if (presenter.isRecording()) {
				presenter.onPause()
				showQuitState()
			} else if (presenter.isComplete()) {
				showGiveUpState()
			} else {
				super.onBackPressed()
			}
		}
	}



	/**
	 * Playback is paused before the dialog appears; only the confirm button acts, returning to the
	 * start state.
	 */
	private fun showGiveUpState() {
		presenter.onPausePlayRecord()
		getDialogInstance("取消", "确定", "确定要放弃该段录音吗？", false).apply {
			callback(left = {

			}, right = {
				reset()
			}, center = {

			})
		}.show(supportFragmentManager, TAG)
	}

	/**
	 * Releases the presenter before hiding the views, then shows only the state text and the start
	 * button.
	 */
	private fun reset() {
		isTimer = false
		presenter.release()
		centerTimerView.stopTimer()
		hideAllView()
		tv_record_state.text = HINT_RECORD
		setVisible(true, tv_record_state, btn_start_record)
	}


	/**
	 * The left button resumes the same take; the right one closes the screen.
	 */
	private fun showQuitState() {
		getDialogInstance("继续录音", "确认退出", "您还有录音未完成,确定要放弃吗？", false).apply {
			callback(left = {
				presenter.startRecord(isContinue = true, reset = false)
			}, right = {
				finish()
			}, center = {

			})
		}.show(supportFragmentManager, TAG)
	}

	override fun showCenterTimer(progress: Long) {
		centerTimerView.setText("$progress")
	}

	@SuppressLint("SetTextI18n")
	override fun showCompleteRecordState() {
		Logger.d("record 录音完成")
		hideAllView()
		tv_record_state.text = HINT_RECORD_COMPLETE
		setVisible(true, pb_record, tv_current_duration, tv_total_duration, btn_listen, btn_next, btn_reset, tv_reset)

		val totalSecond = presenter.getDuration() / 1000
		val totalMinute = totalSecond / 60
		val totalSec = totalSecond % 60
		val df2 = DecimalFormat("00")
		tv_total_duration.text = "${df2.format(totalMinute)}:${df2.format(totalSec)}"

		val second = 0L / 1000
		val minute = second / 60
		val sec = second % 60
		val df = DecimalFormat("00")
		tv_current_duration.text = "${df.format(minute)}:${df.format(sec)}"

		pb_record.setProgress(0)
		pb_record.setMaxProgress(presenter.getDuration())
	}

	/**
	 * tv_record_state is left out, so the state text stays visible through every screen change.
	 */
	private fun hideAllView() {
		val getViews = arrayOf<View>(
			btn_start_record,
			centerTimerView,
			btn_recording,
			tv_record_duration,
			btn_pause,
			pb_record,
			tv_current_duration,
			tv_total_duration,
			btn_listen, btn_next, btn_reset, tv_reset
		)
		setVisible(false, *getViews)
	}

	override fun saveFile() {
		Logger.d("record 录音文件生成中...")
		hideAllView()
		tv_record_state.text = HINT_RECORD_FILE_SAVING
	}

	/**
	 * Exposes the seek bar position, in milliseconds, to the presenter.
	 */
	override val progress: Int
		get() = pb_record.progress

	@SuppressLint("SetTextI18n")
	override fun onProgressChange(progress: Int, max: Int) {
		val second = progress.toLong() / 1000
		val minute = second / 60
		val sec = second % 60
		val df = DecimalFormat("00")
		tv_current_duration.text = "${df.format(minute)}:${df.format(sec)}"
	}

	/**
	 * Pauses playback as a drag begins so it does not run on while the user seeks.
	 */
	override fun onChangeStart() {
		if (presenter.isPlayingRecord()) {
			presenter.onPausePlayRecord()
		}
	}

	override fun onChangeStop() {

	}

	/**
	 * Releases the presenter when the activity is destroyed.
	 */
	override fun onDestroy() {
		super.onDestroy()
		presenter.release()
	}


}
