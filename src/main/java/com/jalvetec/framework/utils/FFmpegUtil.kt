/*
 * Builds FFmpeg argument arrays to put an audio track onto a video, cut an audio clip, or join
 * audio files, and runs them through FFmpegKit.execCommand. mixingAudio writes to temp.mp4 next to
 * the output when the video path equals the output path. Its callback then renames that file over
 * the output on success, or deletes it on failure. splicMusic and concatMusic build their commands
 * in private helpers and pass the caller's listener straight to execute.
 */
package com.jalvetec.framework.utils

import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.time.DateTools
import com.orhanobut.logger.Logger
import java.io.File
import java.util.Locale

object FFmpegUtil {

    fun execute(
        cmd: Array<String>,
        listener: FFmpegKit.OnCommandExecListener
    ) {
        FFmpegKit.execCommand(cmd, listener)
    }

    fun mixingAudio(
        vFile: String,
        aFile: String,
        out: String,
        duration: Long,
        listener: IMixingAudioListener?
    ) {
        //1.当视频文件与输出文件相同，则使用临时文件
        val file = File(out)
        // This is a plain string comparison against the absolute output path.
        val outPath = if (vFile == file.absolutePath) {
            // The temporary file goes in the output's own directory, so the later rename stays in
            // that folder.
            String.format("%s/temp.mp4", file.parent)
        } else {
            file.absolutePath
        }

        // For example, 90500 ms becomes "90.500".
        val delay = transToTimeStr(duration)//音频所需时长
        Logger.d("音频长度为 => %s", delay)

        // The audio input comes first and the video second, and -t cuts the result to the audio
        // length. -y lets FFmpeg overwrite an existing outPath.
        val command = arrayOf(
            "-y",
            "-ss", 0.toString(),
            "-i", aFile,
            "-i", vFile,
            "-t", delay,
            getCodecParam(aFile), "copy",
            outPath
        )

        Logger.d("合并参数%s", command.contentToString())
        FFmpegKit.execCommand(command, object : FFmpegKit.OnCommandExecListener {

            // These fields belong to this one command, and their difference is reported as elapsed
            // milliseconds.
            private var startTime: Long = 0
            private var endTime: Long = 0

            override fun onStart() {
                startTime = System.currentTimeMillis()
            }

            override fun onProgress(progress: Int) {
                Logger.d("合并音频中: process %d", progress)
            }

            override fun onSuccess() {
                Logger.d("合并音频成功")
                endTime = System.currentTimeMillis()
                // This rebuilds the same temp path that was chosen as outPath above.
                if (vFile == file.absolutePath) {
                    val tempPath = String.format("%s/temp.mp4", file.parent)
                    Logger.d("重命名文件%s -> %s", tempPath, file.absolutePath)
                    FileTools.rename(tempPath, file.absolutePath)
                }
                listener?.onMixingFinish((endTime - startTime).toInt())
            }

            override fun onFailure() {
                Logger.d("合并音频失败")
                if (vFile == file.absolutePath) {
                    val tempPath = String.format("%s/temp.mp4", file.parent)
                    Logger.d("删除临时文件%s", tempPath)
                    FileTools.delete(tempPath)
                }
                listener?.onMixingFailed()
            }
        })
    }

    /**
     * For mp3, "-c copy" copies every stream. Otherwise "-c:v copy" copies only the video, and
     * FFmpeg re-encodes the audio with its default encoder.
     */
    private fun getCodecParam(audioFile: String): String =
        if (audioFile.endsWith("mp3")) "-c" else "-c:v"

    //将时长(毫秒)转成seconds.milliseconds格式
    private fun transToTimeStr(duration: Long): String =
        String.format(
            Locale.US,
            "%.3f",
            duration / 1000f
        )

    fun splicMusic(
        srcFile: String, startTime: Int, endTime: Int,
        dstFile: String, listener: FFmpegKit.OnCommandExecListener
    ) {
        val command = getSpliceCommand(srcFile, startTime, endTime, dstFile)
        execute(command, listener)
    }

    /**
     * The destination is removed before the command runs.
     */
    fun concatMusic(dstFile: String, listener: FFmpegKit.OnCommandExecListener, vararg srcFile: String) {
        FileTools.delete(dstFile)
        val command = getConcatCommand(dstFile, *srcFile)
        execute(command, listener)
    }

    /**
     * 音频剪辑
     */
    private fun getSpliceCommand(
        srcFile: String, startTime: Int, endTime: Int,
        dstFile: String
    ): Array<String> {
        // endTime is passed to -t, so FFmpeg reads it as a length counted from startTime, not as
        // an end position.
        // Each option and value is its own argument, so paths may contain spaces.
        return arrayOf(
            "-ss", DateTools.secToTime(startTime),
            "-t", DateTools.secToTime(endTime),
            "-i", srcFile, dstFile
        )
    }

    /**
     * 音频拼接
     */
    private fun getConcatCommand(dstFile: String, vararg srcFile: String): Array<String> {
        // Joins the sources for FFmpeg's concat protocol, so ["a.mp3", "b.mp3"] gives
        // "concat:a.mp3|b.mp3". The bytes are then copied without re-encoding.
        val concat = StringBuilder()
        val length = srcFile.size
        for (i in 0 until length) {
            if (i != 0) {
                concat.append("|")
            }
            concat.append(srcFile[i])
        }
        return arrayOf("-i", "concat:$concat", "-acodec", "copy", dstFile)
    }

    /**
     * mixingAudio uses this to report either the elapsed time in milliseconds or a failure.
     */
    interface IMixingAudioListener {
        fun onMixingFinish(timeMs: Int)

        fun onMixingFailed()
    }
}
