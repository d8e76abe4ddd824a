/*
 * Builds one FFmpeg command that writes the scene's audio to the work audio path of the current
 * template, then reports the outcome to a MusicView. If there is both a recording and background
 * music, the command mixes them. If only one exists, the command rewrites it at its own volume.
 * The loading indicator is shown before the command runs and is hidden on both success and
 * failure. The presenter can also remove the recording or the music from SceneEntitySetMgr, then
 * refreshes the preview controller.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.content.Context
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.render.mixAudioCommand
import com.jalvetec.laihuabase.render.setAudioVolumeCommand
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.widget.PreviewControllerWidget
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class MusicPresenter(val view: MusicView, private val musicController: PreviewControllerWidget) : BasePresenter() {

  fun mixAudio(applicationContext: Context) {
    // The mixing case must come first, because either single-sound branch would also match when
    // both sounds exist.
    val cmd = when {
      SceneEntitySetMgr.hasRecord() && SceneEntitySetMgr.hasMusic() -> {
        //混音 录音音量与背景音乐音量按各自音量比例
        val music = SceneEntitySetMgr.getMusicSound()!!
        // Stored volumes are whole percentages, so they are divided by 100 to get a factor: a
        // volume of 80 becomes 0.8f.
        mixAudioCommand(
            SceneEntitySetMgr.getRecordSound()!!.url!!, SceneEntitySetMgr.getRecordSound()!!.volume * 1.0f / 100,
            CacheMgr.getAudioFilePath(music.url!!), music.volume * 1.0f / 100,
            StorageConstants.getWorkAudioPath( SceneEntitySetMgr.mTemplateModel.id), 15000
        )
      }
      SceneEntitySetMgr.hasRecord() -> {
        SceneEntitySetMgr.getRecordSound()?.run {
          //修改录音音量
          setAudioVolumeCommand(this.url!!, this.volume * 1.0f / 100, StorageConstants.getWorkAudioPath( SceneEntitySetMgr.mTemplateModel.id), "")
        }
      }
      SceneEntitySetMgr.hasMusic() -> {
        SceneEntitySetMgr.getMusicSound()?.run {
          //修改背景音乐音量
          setAudioVolumeCommand(CacheMgr.getAudioFilePath(this.url!!), this.volume * 1.0f / 100, StorageConstants.getWorkAudioPath( SceneEntitySetMgr.mTemplateModel.id), "")
        }
      }
      else -> null
    }
    // With neither a recording nor music, no command is built and nothing is shown or run.
    cmd ?: return
    view.showloading(getS(R.string.mixing_sound))
    FFmpegKit.execCommand(cmd, object : FFmpegKit.OnCommandExecListener {
      override fun onStart() {
      }

      override fun onSuccess() {
        // The output path is read again only so it can be logged.
        val outPath = StorageConstants.getWorkAudioPath( SceneEntitySetMgr.mTemplateModel.id)
        view.hideloading()
        view.mixAudioSuccess()
        Logger.d("LocalMusic 音量修改完成 outPath = $outPath")
      }

      override fun onFailure() {
        view.hideloading()
        view.mixAudioFailure()
        Logger.d("LocalMusic 音量修改失败")
      }

      override fun onProgress(progress: Int) {

      }
    })
  }

  fun deleteRecord(){
    view.showloading(getS(R.string.delete_sound))
    // The map step runs on the IO thread because of subscribeOn, so the file deletion stays off
    // the main thread. The view and controller updates then arrive on the main thread.
    Observable.just(true)
        .map {
          deleteRecordFile()
          true
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          view.hideloading()
          musicController.updateSound()
        }, {
          view.hideloading()
          it.printStackTrace()
        })
  }

  /**
   * The record entry is removed first. If nothing was removed, no files are touched. If it was
   * removed, its file is deleted and then the record temp location is cleared: only its plain
   * files are deleted, not subdirectories, or it is deleted itself if it is a file.
   */
  fun deleteRecordFile(){
    val sound = SceneEntitySetMgr.removeRecord()
    sound?.run {
      File(sound.url!!).delete()
      val filePath = CacheMgr.getRecordTempFileDir()
      val file = File(filePath)
      if(file.isDirectory){
        val files = file.listFiles()
        files.forEach {
          if (it.isFile && it.exists()) {
            it.delete()
          }
        }
      } else if (file.exists()){
        file.delete()
      }
    }
  }

  /**
   * Runs synchronously and deletes no file; it only drops the entry and refreshes the controller.
   */
  fun deleteMusic(){
    SceneEntitySetMgr.removeMusic()
    musicController.updateSound()
  }

  interface MusicView {
    fun showloading(msg: String?)
    fun hideloading()
    fun mixAudioSuccess()
    fun mixAudioFailure()
  }
}
