/*
 * Mixes all of a render's sound clips into one audio file and then muxes that audio into the
 * rendered video, both through FFmpegKit. Call `mixAudio()` first: it collects the sounds,
 * computes each clip's timing and starts the mix on a background thread. Call
 * `mergeAudioAndVideo()` next: it blocks until the mix ends, starts the mux, and blocks again
 * until the mux ends. Both steps report progress through `mState`, and its setter wakes the
 * blocked caller through `lock`.
 */
package com.jalvetec.laihuabase.render.util

import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.addSoundToList
import com.jalvetec.laihuabase.model.path
import com.jalvetec.laihuabase.model.secToMills
import com.jalvetec.laihuabase.render.RenderModel
import com.jalvetec.laihuabase.utils.Type
import com.jalvetec.laihuabase.utils.mediaDuration
import com.orhanobut.logger.Logger
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.min

class AudioUtil(private val renderModel: RenderModel){

    private val TAG = javaClass.simpleName

    /**
     * Lifecycle of one instance: NOT_INIT, then NO_AUDIO or MERGING, then MERGED, MIXING and
     * MIX_DONE, with an ERROR_ state when a step fails.
     */
    enum class State{
        NOT_INIT,
        NO_AUDIO,
        MERGING,
        MERGED,
        MIXING,
        MIX_DONE,
        ERROR_MERGE,
        ERROR_MIX,
        ERROR_UNKNOWN
    }
        /**
         * Set only while `mergeAudioAndVideo` waits on `lock`, so the `mState` setter knows which
         * terminal states must wake it.
         */
        private var waitingMerge = false
    private var waitingMix = false
    /**
     * The setter takes `lock` so that a state change and its `notifyAll` cannot fall between the
     * waiter's state check and its `wait()`.
     */
    private var mState : State = State.NOT_INIT
        set(value){
            synchronized(lock){
                field = value
                if(waitingMerge){
                    if(value == State.MERGED || value == State.ERROR_MERGE){
                        lock.notifyAll()
                    }
                }else if(waitingMix){
                    if(value == State.MIX_DONE || value == State.ERROR_MIX){
                        lock.notifyAll()
                    }
                }
            }
        }
    private val lock = Object()

    /**
     * Works only once per instance: any state other than NOT_INIT is recorded as ERROR_UNKNOWN and
     * nothing is mixed.
     */
    fun mixAudio(){
        if(mState != State.NOT_INIT){
            mState = State.ERROR_UNKNOWN
            Logger.t(TAG).e("state error!")
            return
        }

        // Holds model-wide sounds first, then each scene's sounds shifted by that scene's start
        // within the video.
        val soundList = arrayListOf<Sound>()
        renderModel.model.sound?.let {
            soundList.addAll(it)
        }
        // Running start offset of the current scene: with scene durations converting to 3000 and
        // 5000, the second scene's sounds are added at 3000 and the total ends at 8000.
        var videoTimeStamp = 0
        renderModel.model.scenes.forEach { scene ->
            val duration = scene.duration.secToMills()
            // scene sounds start at the scene's offset within the video
            scene.addSoundToList(soundList, videoTimeStamp)
            videoTimeStamp += duration
        }
        // Only model-wide sounds get an end time here: looping ones run to the end of the video,
        // others stop at the shorter of the video and their own media length.
        renderModel.model.sound?.forEach {
            if(it.isLoop == true){
                it.endTime = videoTimeStamp
            }else{
                it.endTime = min(videoTimeStamp , mediaDuration(it.path,Type.Audio).toInt())
            }
        }
        if(soundList.isEmpty()){
            mState = State.NO_AUDIO
            Logger.t(TAG).d("no audio")
        }else{
            mState = State.MERGING
            mixAudio(soundList)
        }
    }

    private fun getMixAudioDuration(model: RenderModel): Long {
        return model.videoDuration - (model.titleDuration * 1000).toInt()
    }

    /**
     * Returns 0 with no audio or on success, -805 if the audio mix did not reach MERGED, and -804
     * if the mux did not reach MIX_DONE; it blocks the calling thread.
     */
    fun mergeAudioAndVideo(startDelay: Float = 0f): Int{
        if(mState == State.NO_AUDIO){
            return 0
        }
        synchronized(lock){
            // The check sits inside `lock`, so a MERGED set by the mix thread either happens
            // before the check or wakes this wait.
            if(mState == State.MERGING){
                Logger.t(TAG).d("waiting merge audio")
                waitingMerge = true
                lock.wait()
                Logger.t(TAG).d("merge audio done")
                waitingMerge = false
            }
        }

        if(mState != State.MERGED){
            return -805
        }else{
            mergeAudioAndVideoAsyn(startDelay)
        }
        // The wait happens only while MIXING; if the mux callback already finished, the state
        // check below handles it without blocking.
        synchronized(lock){
            if(mState == State.MIXING){
                waitingMix = true
                Logger.t(TAG).d("waiting mix audio and video")
                lock.wait()
                Logger.t(TAG).d("mix audio and video done")
                waitingMix = false
            }
        }
        if(mState != State.MIX_DONE){
            return -804
        }
        return 0
    }

    /**
     * Flattens the sounds into parallel arrays by index, so the i-th path, start, end and volume
     * all belong to the same clip.
     */
    private fun mixAudio(soundList: List<Sound>) {
        val pathList = mutableListOf<String>()
        val startTimeList = mutableListOf<Int>()
        val endTimeList = mutableListOf<Int>()
        val volumeList = mutableListOf<Float>()
        val tempDir = renderModel.tempFolder
        val output = StorageConstants.getWorkAudioPath(renderModel.model.id)
        soundList.forEach {
            pathList += it.path
            startTimeList += it.startTime
            endTimeList += it.endTime
            // Converts a percent to a gain, so a volume of 80 becomes 0.8.
            volumeList += it.volume / 100f
        }
        thread {
            Logger.t(TAG).d("begin mix audio")
            val result = FFmpegKit.mixAudio(pathList.toTypedArray(),tempDir,startTimeList.toIntArray(),endTimeList.toIntArray(),
                    volumeList.toFloatArray(),output)
            Logger.t(TAG).d("end mix audio")
            // This assignment runs the setter, which releases a caller blocked waiting for the
            // merge.
            mState = if (result == 0){
                State.MERGED
            }else{
                State.ERROR_MERGE
            }

        }
    }

    private fun mergeAudioAndVideoAsyn(startDelay: Float = 0f) {
        // Set before the command starts, so the caller's MIXING check waits for this run's
        // callback.
        mState = State.MIXING
        val workAudioPath = StorageConstants.getWorkAudioPath(renderModel.model.id)
        val oFile = File(renderModel.renderPath)
        // The mux writes to a temp file beside the render output and only replaces the output on
        // success.
        val tmpOutName = String.format("%s/temp.mp4", oFile.parent)
        val tmpFile = File(tmpOutName)
        if (!tmpFile.exists()) {
            tmpFile.createNewFile()
        }

        // The output length in whole seconds, truncated: a video duration of 12500 gives 12.
        val duration = (renderModel.videoDuration / 1000).toInt()
        Logger.t(TAG).d("音频长度为 => %d", duration)
        // prepend startDelay seconds of silence before the mixed audio track
        val command = arrayOf("-y", "-ss", 0.toString(), "-i", workAudioPath, "-i", renderModel.renderPath,
            "-filter_complex", "aevalsrc=0:d=$startDelay[s1];[s1][0:a]concat=n=2:v=0:a=1[aout]", "-t", duration.toString(), "-c:v", "copy", "-map", "1:v", "-map", "[aout]", tmpOutName)
        Logger.t(TAG).d("合并音轨的参数：%s",command.contentToString())

        // Set by the listener callbacks only to log how long the mux took.
        var startTime = 0L
        var endTime = 0L
        FFmpegKit.execCommand(command, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
                startTime = System.currentTimeMillis()
            }

            override fun onProgress(progress: Int) {
                Logger.t(TAG).d("合并音视频中: usetime %d", progress)
            }

            override fun onSuccess() {
                Logger.t(TAG).d("编码完成")
                endTime = System.currentTimeMillis()
                val outPath = String.format("%s/temp.mp4", oFile.parent)
                Logger.t(TAG).d("重命名文件%s -> %s", outPath, oFile.absolutePath)
                Logger.t(TAG).d("mixing audio time cost %dms", endTime - startTime)
                // The rename runs before MIX_DONE, so the waiting caller resumes only after the
                // output file is in place.
                FileTools.rename(outPath, oFile.absolutePath)
                mState = State.MIX_DONE
            }

            override fun onFailure() {
                mState = State.ERROR_MIX
            }
        })
    }
}
