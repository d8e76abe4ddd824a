/*
 * Extracts JPG frames by building an ffmpeg argument list and running it through FFmpegKit. decode
 * sets tempFolder to the output path, then setup empties or creates that folder, and then the
 * command runs. The outcome reaches the listener only through onDecodeFinish, and a failure clears
 * the folder first.
 */
package com.jalvetec.framework.decode

import android.content.Context
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.file.FileTools
import com.orhanobut.logger.Logger
import java.io.File

/**
 * GIF转JPG帧图
 * 图片转JPG帧图
 * 支持MP4，?格式转JPG帧图
 */
class FFmpegDecode(mCtx: Context, fps: Int) : BaseDecode() {
    private val TAG = FFmpegDecode::class.java.simpleName
    /**
     * The constructor's fps replaces this default in init.
     */
    private var FPS = "24"
    private val QUALITY = "26"
    private var mListener: IDecodeListener? = null
    /**
     * Stays null until setFramesSize runs; while it is null, "-s" is left out and ffmpeg keeps the
     * source size.
     */
    private var mFramesSize: String? = null
    override var tempFolder = ""
    override var decodeRes: Boolean = false
        private set

    init {
        FPS = fps.toString()
    }

    override fun setFramesSize(width: Int, height: Int) {
        // Zero or negative sizes are rejected before formatting; setFramesSize(320, 240) stores
        // "320x240".
        if (width <= 0 || height <= 0) {
            throw IllegalArgumentException("width or height must be > 0")
        }
        mFramesSize = String.format("%dx%d", width, height)
    }

    override fun setup() {
        val f = File(tempFolder)
        // An existing folder is emptied, so frames from an earlier decode never mix with new ones.
        if (f.exists()) {
            FileTools.clearFolder(f)
        } else {
            val res = f.mkdirs()
            Logger.t(TAG).d("创建分割文件夹%s结果:%s ", f.absolutePath, res)
        }
    }

    override fun cleanup() {
        FileTools.clearFolder(tempFolder)
    }

    override fun decode(inFp: File, outFp: String) {
        // tempFolder must be set before setup(), because setup works on that path.
        tempFolder = outFp
        setup()

        var mFFmpegCmd: MutableList<String> = ArrayList()
        mFFmpegCmd.add("-y")
        mFFmpegCmd.add("-i")
        mFFmpegCmd.add(inFp.absolutePath)
        mFFmpegCmd.add("-q:v")
        mFFmpegCmd.add(QUALITY)
        mFFmpegCmd.add("-pix_fmt")
        mFFmpegCmd.add("yuv420p")
        if (!FormatValidationTools.isEmpty(mFramesSize)) {
            mFFmpegCmd.add("-s")
            mFFmpegCmd.add(mFramesSize!!)
        }
        mFFmpegCmd.add("-crf")
        mFFmpegCmd.add("28")
        mFFmpegCmd.add("-r")
        mFFmpegCmd.add(FPS)
        // %d is ffmpeg's image-sequence counter, so the frames are written as frames1.jpg,
        // frames2.jpg and so on.
        val saveFrames = "$tempFolder/frames%d.jpg"//文件夹名最末尾必须目标文件名
        Logger.t(TAG).d("保存的分割文件%s", saveFrames)
        mFFmpegCmd.add(saveFrames)
        Logger.t(TAG).d("发送给FFmpeg的命令%s", mFFmpegCmd.toString())
        // Set the listener before calling decode; if mListener is null when the callback fires,
        // the result is dropped.
        FFmpegKit.execCommand(mFFmpegCmd.toTypedArray(), object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
                Logger.d("开始编码时间 -- >>" + System.currentTimeMillis())
            }

            override fun onProgress(progress: Int) {
                Logger.t(TAG).d("解码:%d", progress)
            }

            override fun onSuccess() {
                Logger.d("结束编码时间 -- >>" + System.currentTimeMillis())
                // The extracted frames stay in tempFolder for the listener; only a failure clears
                // it.
                mListener?.onDecodeFinish(true)
            }

            override fun onFailure() {
                Logger.t(TAG).e("解码失败")
                // Partial frames are removed before false is reported.
                cleanup()
                mListener?.onDecodeFinish(false)
            }
        })
    }

    override fun setListener(listener: IDecodeListener) {
        mListener = listener
    }

    override fun finish(): Boolean = false
}
