/*
 * Wraps FFmpegKit to re-encode a video file to H.264 at 24 fps. One variant scales the video to a
 * given size, and the other keeps the source resolution. Each call builds an ffmpeg argument
 * array, logs it and passes it to FFmpegKit.execCommand. Progress is only logged. The optional end
 * callback runs on both success and failure, so it signals that the work is finished rather than
 * whether it succeeded. Instances are shared through getInstance.
 */
package com.jalvetec.framework.utils

import android.content.Context
import com.jalvetec.ffmpegkit.FFmpegKit
import com.orhanobut.logger.Logger
import java.io.File

class FFmpegHelper private constructor(ctx: Context) {

    private val TAG = this.javaClass.simpleName

    /**
     * -y overwrites outFile if it exists, and -s scales the output, for example width 640 and
     * height 360 give "640x360". CRF 35 with the veryfast preset favors a small file over quality.
     */
    fun compressVideo(inFile: File, outFile: File, width: Int, height: Int, end: Runnable?) {
        val cmds = arrayOf(
            "-y",
            "-i",
            inFile.absolutePath,
            "-s",
            String.format("%dx%d", width, height),
            "-vcodec",
            "libx264",
            "-r",
            "24",
            "-crf",
            "35",
            "-preset",
            "veryfast",
            outFile.absolutePath
        )
        Logger.t(TAG).d("传递给FFMpeg的参数为%s", cmds.contentToString())
        FFmpegKit.execCommand(cmds, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
            }

            override fun onProgress(progress: Int) {
                Logger.t(TAG).d("onProgress => %d", progress)
            }

            override fun onSuccess() {
                Logger.t(TAG).d("onSuccess")
                if (end != null) {
                    end.run()
                }
            }

            override fun onFailure() {
                Logger.t(TAG).d("onFailure")
                if (end != null) {
                    end.run()
                }
            }
        })
    }

    /**
     * Same pipeline without -s, so the source resolution is kept; CRF 32 gives somewhat higher
     * quality and larger output than the CRF 35 used by the sized overload.
     */
    fun compressVideo(inFile: File, outFile: File, end: Runnable?) {
        val cmds = arrayOf(
            "-y",
            "-i",
            inFile.absolutePath,
            "-vcodec",
            "libx264",
            "-r",
            "24",
            "-crf",
            "32",
            "-preset",
            "veryfast",
            outFile.absolutePath
        )
        Logger.t(TAG).d("传递给FFMpeg的参数为%s", cmds.contentToString())
        FFmpegKit.execCommand(cmds, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
            }

            override fun onProgress(progress: Int) {
                Logger.t(TAG).d("onProgress => %d", progress)
            }

            override fun onSuccess() {
                Logger.t(TAG).d("onSuccess")
                if (end != null) {
                    end.run()
                }
            }

            override fun onFailure() {
                Logger.t(TAG).d("onFailure")
                if (end != null) {
                    end.run()
                }
            }
        })
    }

    companion object {
        private var instance: FFmpegHelper? = null

        /**
         * Creates the instance on the first call; later calls return that same instance and ignore
         * their ctx argument.
         */
        fun getInstance(ctx: Context): FFmpegHelper {
            if (instance == null) {
                instance = FFmpegHelper(ctx)
            }
            return instance!!
        }
    }
}
