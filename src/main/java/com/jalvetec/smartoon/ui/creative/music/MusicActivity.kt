/*
 * Lets the user attach a voice recording and a background music track to the current scene
 * template, set each one's volume and hear the result in a preview view. Clicks open recording or
 * music-picking activities for a result, and any RESULT_OK from them reloads and restarts the
 * preview. Audio state lives in SceneEntitySetMgr: this screen reads whether a record or music
 * track exists and writes volumes straight into it. The screen switches between an edit row (edit
 * and delete buttons) and a volume panel (two seek bars and a complete button). updateAudioState
 * always returns it to the edit row and runs on each resume, after each delete and when volume
 * editing completes.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_music.*

class MusicActivity : BaseActivity<MusicPresenter>(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, MusicPresenter.MusicView {
    // The three request codes tell the child activities apart in onActivityResult and must stay
    // distinct, because only MUSIC_LIB_REQUEST_CODE also triggers the browse report.
    private val MY_MUSIC_REQUEST_CODE = 100
    internal val RECORD_REQUEST_CODE = 111
    private val MUSIC_LIB_REQUEST_CODE = 112
    // Progress of both bars, captured each time the volume panel opens.
    private var lastRecordVolume: Int = 0
    private var lastMusicVolume: Int = 0

    // Holds the permission-request subscriptions made in startRecord; clearing it in onDestroy
    // stops a late permission result from starting RecordActivity or showing a toast.
    internal val compositeDisposable = CompositeDisposable()

    // Created in init; startRecord needs init to have run first.
    private lateinit var mRxPermissions: RxPermissions

    // For horizontal templates the preview gets a 160dp top margin, zero side margins and a
    // "W,9:16" ratio, so its width is derived from its height. For other templates only a notched
    // screen changes the top margin, and the rest of the layout values stay as inflated.
    private fun updateOptimized(view: View) {
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        if (ValueOf.TemplateOptimized.horizontal == SceneEntitySetMgr.mTemplateModel.optimized) {
            params.topMargin = ViewUtils.dip2px(160f)
            params.dimensionRatio = "W,9:16"
            params.leftMargin = ViewUtils.dip2px(0f)
            params.rightMargin = ViewUtils.dip2px(0f)
        } else if (hasNotchInScreen()) {
            params.topMargin = ValueOf.NotchScreen.MARGIN_TOP
        }
    }
    // The layout is adjusted before the presenter receives the preview view, and the permission
    // helper is ready before any click listener is attached.
    override fun init(savedInstanceState: Bundle?) {
        updateOptimized(previewParentLayout)
        mPresenter = MusicPresenter(this, previewParentLayout)
        mRxPermissions = RxPermissions(this)

        item_record.setOnClickListener(this)
        item_music.setOnClickListener(this)
        item_upload.setOnClickListener(this)
        btnRecordEdit.setOnClickListener(this)
        btnMusicEdit.setOnClickListener(this)
        btnRecordDelete.setOnClickListener(this)
        btnMusicDelete.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        recordVolumeSeekBar.setOnSeekBarChangeListener(this)
        musicVolumeSeekBar.setOnSeekBarChangeListener(this)
        btnSettingVolumeComplete.setOnClickListener(this)
        previewParentLayout.addOnClickPalyListener {

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    // Both edit buttons open the same panel, which covers both tracks. The complete button only
    // rebuilds the edit row, since the seek bar callbacks already wrote the volumes as the bars
    // moved.
    override fun onClick(v: View) {
        when (v) {
            iv_back -> {
                onBackPressed()
            }
            btnRecordEdit -> {
                showVolumeUi()
            }
            btnMusicEdit -> {
                showVolumeUi()
            }
            item_record -> {
                startRecord()
            }
            item_music -> {
                startMusicLibrary()
            }
            item_upload -> {
                startLocalMusicLibrary()
            }
            btnSettingVolumeComplete -> {
                updateAudioState()
            }
            btnRecordDelete -> {
                deleteRecord()
            }
            btnMusicDelete -> {
                deleteMusic()
            }
        }
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
    }

    // The first callback lambda only dismisses. The second deletes through the presenter and then
    // re-reads SceneEntitySetMgr, so the rows show the state after deletion.
    private fun deleteRecord() {
        val dialog = getDialogInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.dialog_title_want_to_delete_record))
        dialog.callback({
            dialog.dismissAllowingStateLoss()
        }, {
            mPresenter.deleteRecord()
            updateAudioState()
            dialog.dismissAllowingStateLoss()
        }, {

        })
        dialog.show(supportFragmentManager, TAG)
    }

    // Same confirmation flow as deleteRecord, applied to the music track.
    private fun deleteMusic(){

        val dialog = getDialogInstance(getString(R.string.cancel), getString(R.string.delete), getString(R.string.dialog_title_want_to_delete_music))
        dialog.callback({
            dialog.dismissAllowingStateLoss()
        }, {
            mPresenter.deleteMusic()
            updateAudioState()
            dialog.dismissAllowingStateLoss()
        }, {

        })
        dialog.show(supportFragmentManager, TAG)
    }

    // With an existing recording, the old file is deleted only after the user confirms and the
    // permission request succeeds, so a denial leaves the current recording in place. Without one,
    // the permission request runs at once. Both permissions are requested together, and the
    // subscriber gets a single Boolean for the pair.
    private fun startRecord() {
        eventU("sound_click_record")
        if (SceneEntitySetMgr.hasRecord()) {
            val dialog = getDialogInstance(getString(R.string.cancel), getString(R.string.rerecord), getString(R.string.dialog_title_current_record_will_be_covered))
            dialog.callback({
                dialog.dismissAllowingStateLoss()
            }, {
                compositeDisposable += mRxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                mPresenter.deleteRecordFile()
                                startActivityForResult(Intent(this, RecordActivity::class.java), RECORD_REQUEST_CODE)
                            } else {
                                Toast.makeText(this, getString(R.string.record_permission_denied), Toast.LENGTH_SHORT).show()
                            }
                        }
            }, {

            })
            dialog.show(supportFragmentManager, TAG)
        } else {
            compositeDisposable += mRxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            startActivityForResult(Intent(this, RecordActivity::class.java), RECORD_REQUEST_CODE)
                        } else {
                            Toast.makeText(this, getString(R.string.record_permission_denied), Toast.LENGTH_SHORT).show()
                        }
                    }
        }
    }

    // Its result is handled under MUSIC_LIB_REQUEST_CODE, which also sends the browse report.
    private fun startMusicLibrary() {
        eventU("sound_click_music_library")
        startActivityForResult(Intent(this, MusicLibraryActivity::class.java), MUSIC_LIB_REQUEST_CODE)
    }

    // A result from MyMusicActivity only refreshes the preview; no report is sent.
    private fun startLocalMusicLibrary() {
        startActivityForResult(Intent(this, MyMusicActivity::class.java), MY_MUSIC_REQUEST_CODE)
    }

    // findLast picks the last background-type entry when several exist. Nothing is sent when the
    // sound list is null or has no background entry, and the request outcome is only logged, so a
    // failure does not touch the UI.
    private fun recordMusicBrowser(){
        val music = SceneEntitySetMgr.mTemplateModel.sound?.findLast { it.type == ValueOf.SoundType.background }
        music?.run {
            val service = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
            service.recordBrowser(resourceId, ValueOf.ElementFileType.MUSIC.materialType)
                    .buildScheduler()
                    .subscribe({
                        Logger.t(TAG).d("记录成功 ", it.code)
                    }) {
                        Logger.t(TAG).d("记录失败 => %s", it.localizedMessage)
                    }
        }
    }

    // Cancelled results leave the preview alone. updateSound runs before startPreview so playback
    // uses the new audio. For example, code 112 with RESULT_OK runs both blocks, while code 100
    // runs only the first.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && (requestCode == MY_MUSIC_REQUEST_CODE || requestCode == RECORD_REQUEST_CODE || requestCode == MUSIC_LIB_REQUEST_CODE)) {
            previewParentLayout.updateSound()
            previewParentLayout.startPreview( true)
        }
        if(resultCode == Activity.RESULT_OK && requestCode == MUSIC_LIB_REQUEST_CODE){
            recordMusicBrowser()
        }
    }

    override fun showloading(msg: String?) {
        showLoadingDialog(msg, true)
    }

    override fun hideloading() {
        hideLoadingDialog()
    }

    // Hides every control of both the edit row and the volume panel, so each show method starts
    // from a known state.
    private fun hideAllView() {
        setVisible(false, btnRecordEdit, btnRecordDelete, tv_record, tv_record_volume, recordVolumeSeekBar,
                btnMusicEdit, btnMusicDelete, tv_music, tv_music_volume, musicVolumeSeekBar, btnSettingVolumeComplete)
    }

    // For each existing track, the bar loads that track's volume and uses the normal thumb. A
    // missing track gets the greyed thumb and a disabled bar that keeps its old progress. Setting
    // progress fires onProgressChanged when the value differs, which writes the same volume back
    // and calls updateVolume. For example, a music volume of 40 gives progress 40 and the label
    // "40%".
    private fun showVolumeUi() {
        hideAllView()
        showVolumeUi(true)
        musicVolumeSeekBar.thumb = if (SceneEntitySetMgr.hasMusic()) {
            SceneEntitySetMgr.getMusicSound()?.let {
                musicVolumeSeekBar.progress = it.volume
                Unit
            }

            getDrawable(R.drawable.music_volume_seekbar_thumb_normal)
        } else {
            getDrawable(R.drawable.music_volume_seekbar_thumb_unable)
        }
        recordVolumeSeekBar.thumb = if (SceneEntitySetMgr.hasRecord()) {
            SceneEntitySetMgr.getRecordSound()?.let {
                recordVolumeSeekBar.progress = it.volume
                Unit
            }
            getDrawable(R.drawable.music_volume_seekbar_thumb_normal)
        } else {
            getDrawable(R.drawable.music_volume_seekbar_thumb_unable)
        }
        lastRecordVolume = recordVolumeSeekBar.progress
        lastMusicVolume = musicVolumeSeekBar.progress

        tv_record_volume.text = "${recordVolumeSeekBar.progress}%"
        tv_music_volume.text = "${musicVolumeSeekBar.progress}%"
        recordVolumeSeekBar.isEnabled = SceneEntitySetMgr.hasRecord()
        musicVolumeSeekBar.isEnabled = SceneEntitySetMgr.hasMusic()
    }

    // Shows or hides the edit row, a subset of what hideAllView hides.
    private fun showEditUi(isShow: Boolean) {
        setVisible(isShow, btnRecordEdit, btnRecordDelete, tv_record, btnMusicEdit, btnMusicDelete, tv_music)
    }

    // Same for the volume panel. It overloads the no-argument showVolumeUi, which calls it after
    // hideAllView.
    private fun showVolumeUi(isShow: Boolean) {
        setVisible(isShow, recordVolumeSeekBar, tv_record_volume, musicVolumeSeekBar, tv_music_volume, btnSettingVolumeComplete)
    }

    // Coming back from a child activity always rebuilds the edit row from current state, which
    // closes any open volume panel.
    override fun onResume() {
        super.onResume()
        updateAudioState()
    }


    override fun onPause() {
        super.onPause()
        previewParentLayout.pausePreview()
    }

    // Cancels the preview and disposes pending permission subscriptions, so none of them fire
    // after teardown.
    override fun onDestroy() {
        super.onDestroy()
        previewParentLayout.cancelPreview()
        compositeDisposable.clear()
    }

    private fun updateAudioState() {
        hideAllView()
        showEditUi(true)
        if (SceneEntitySetMgr.hasRecord()) {
            updateRecordUi(true)
        } else {
            updateRecordUi(false)
        }
        if (SceneEntitySetMgr.hasMusic()) {
            updateMusicUi(true, SceneEntitySetMgr.getMusicSound())
        } else {
            updateMusicUi(false)
        }
    }

    // Switches icons, label colour and enabled state together. Disabled buttons receive no clicks,
    // so edit and delete cannot run while there is no recording.
    private fun updateRecordUi(enable: Boolean) {
        if (enable) {
            ic_record.setImageResource(R.drawable.ic_record)
            tv_record.setTextColor(Color.parseColor("#323232"))
            btnRecordEdit.setImageResource(R.drawable.ic_edit_record)
            btnRecordDelete.setImageResource(R.drawable.ic_record_delete)
            btnRecordEdit.isEnabled = true
            btnRecordDelete.isEnabled = true
        } else {
            ic_record.setImageResource(R.drawable.ic_record_unenable)
            tv_record.setTextColor(Color.parseColor("#959595"))
            btnRecordEdit.setImageResource(R.drawable.ic_edit_record_unenable)
            btnRecordDelete.setImageResource(R.drawable.ic_record_delete_unenable)
            btnRecordEdit.isEnabled = false
            btnRecordDelete.isEnabled = false
        }
    }

    // When enabled, the label shows the track title, and a null music or title leaves it blank.
    // When disabled, it shows the choose-music prompt.
    private fun updateMusicUi(enable: Boolean, music: Sound? = null) {
        if (enable) {
            ic_music.setImageResource(R.drawable.ic_music)
            tv_music.setTextColor(Color.parseColor("#323232"))
            tv_music.text = music?.title
            Logger.d(music?.title.toString())
            btnMusicEdit.setImageResource(R.drawable.ic_edit_record)
            btnMusicDelete.setImageResource(R.drawable.ic_record_delete)
            btnMusicEdit.isEnabled = true
            btnMusicDelete.isEnabled = true
        } else {
            ic_music.setImageResource(R.drawable.ic_music_unenable)
            tv_music.setTextColor(Color.parseColor("#959595"))
            tv_music.text = getString(R.string.choose_music)
            btnMusicEdit.setImageResource(R.drawable.ic_edit_record_unenable)
            btnMusicDelete.setImageResource(R.drawable.ic_record_delete_unenable)
            btnMusicEdit.isEnabled = false
            btnMusicDelete.isEnabled = false
        }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setHideNavigation(true)
        activityConfig.setStatusBarTransparent(true)
        activityConfig.setPortraitScreenOrientation(true)
    }

    // fromUser is not checked, so programmatic changes from showVolumeUi go through the same write
    // path as drags.
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (seekBar) {
            recordVolumeSeekBar -> {
                setRecordVolume(progress)
            }
            musicVolumeSeekBar -> {
                setMusicVolume(progress)
            }
        }
    }

    // The label and the preview update even when there is no record sound; in that case only the
    // volume write is skipped. The stored value is the raw progress, bounded by the bar's max.
    private fun setRecordVolume(progress: Int) {
        tv_record_volume.text = "${progress}%"
        SceneEntitySetMgr.getRecordSound()?.volume = progress
        previewParentLayout.updateVolume()
    }

    // Mirror of setRecordVolume for the music track.
    private fun setMusicVolume(progress: Int) {
        tv_music_volume.text = "${progress}%"
        SceneEntitySetMgr.getMusicSound()?.volume = progress
        previewParentLayout.updateVolume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    override fun getResId() = R.layout.activity_music
    override fun mixAudioFailure() {

    }

    override fun mixAudioSuccess() {

    }
}
