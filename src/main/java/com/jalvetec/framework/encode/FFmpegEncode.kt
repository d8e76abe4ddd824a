/*
 * Builds a video by saving each Bitmap as a numbered JPEG in tempFolder and then running FFmpeg
 * over that image sequence, with separate FFmpeg commands to add or merge audio. The expected
 * order is setup, setTotalFrame, one encode per frame, then finish. frameIndex links encode,
 * lastFramePath and cleanup, and startTime and endTime are shared by every FFmpeg callback to
 * measure elapsed time. Each FFmpeg success or failure clears the temp folder and reports through
 * the listener.
 */
package com.jalvetec.framework.encode

import android.content.Context
import android.graphics.Bitmap
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.file.FileTools
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays

class FFmpegEncode(context: Context, override val tempFolder: String, val mOut: String, fps: Int, private val metadata: Metadata) : BaseEncode() {
    private var FPS = "25"
    private val SUFFIX = "jpeg"
    /**
     * Number of the next frame file, so frames are named 0.jpeg, 1.jpeg and so on, matching the %d
     * input pattern in finish.
     */
    private var frameIndex = 0
    private var mListener: IEncodeListener? = null
    private var totalFrame = 0
    private var startTime: Long = 0
    private var endTime: Long = 0

    init {
        FPS = fps.toString()
    }

    /**
     * Names the most recently written frame: after three encode calls frameIndex is 3, giving
     * 2.jpeg. After setup or cleanup reset the index, it names -1.jpeg.
     */
    override val lastFramePath: File
        get() = File(String.format("%s/%d.%s", tempFolder, frameIndex - 1, SUFFIX))

    /**
     * Must run before encode so that the frame folder exists; numbering restarts at 0.
     */
    override fun setup() {
        frameIndex = 0
        val file = File(tempFolder)
        if (!file.exists()) {
            val result = file.mkdirs()
            Logger.t(TAG).d("创建临时文件夹%s结果? %s", tempFolder, result)
        }
    }

    override fun cleanup() {
        frameIndex = 0
        FileTools.clearFolder(tempFolder)
    }


    /**
     * Runs the caller's FFmpeg arguments unchanged, and clears the temp folder whether the command
     * succeeds or fails.
     */
    override fun mergeAudio(commands: Array<String>) {
        FFmpegKit.execCommand(commands, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
                startTime = System.currentTimeMillis()
            }

            override fun onSuccess() {
                Logger.t(TAG).d("音频合并完成")
                endTime = System.currentTimeMillis()
                cleanup()
                // Elapsed time is truncated to whole seconds, so 2500 ms reports 2.
                mListener?.onMergeFinish(((endTime - startTime) / 1000).toInt())
            }

            override fun onProgress(progress: Int) {

            }

            override fun onFailure() {
                Logger.t(TAG).e("合并音频失败")
                endTime = System.currentTimeMillis()
                cleanup()
                mListener?.onEncodeFailure()
            }
        })
    }

    override fun mixingAudio(vFile: String, aFile: String, out: String, duration: Long): Boolean {
        val outFile = File(out)
        var exportFile = outFile.absolutePath
        // When the video input is also the destination, output goes to temp.mp4 in the same
        // folder, so the command never reads and writes one file. That temp file is renamed over
        // the original on success.
        if (vFile == outFile.absolutePath) {
            exportFile = String.format("%s/temp.mp4", outFile.parent)
        }
        // Milliseconds are floored to seconds, so 12999 becomes 12, and -t caps the output at that
        // length.
        val time = (duration / 1000).toInt()//向下取整
        Logger.t(TAG).d("音频长度为 => %d", time)
        // Audio is input 0 and video is input 1. -ss 0 comes before the audio input, so it applies
        // only to that input, and -c:v copy keeps the video stream without re-encoding.
        val commands = arrayOf("-y", "-ss", 0.toString(), "-i", aFile, "-i", vFile, "-t", "$time", "-c:v", "copy", exportFile)
        Logger.t(TAG).d("合并音轨的参数：%s", Arrays.toString(commands))
        FFmpegKit.execCommand(commands, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
                startTime = System.currentTimeMillis()
            }

            override fun onProgress(progress: Int) {
                Logger.t(TAG).d("合并音频中:%d", progress)
            }

            override fun onSuccess() {
                Logger.t(TAG).d("编码完成")
                endTime = System.currentTimeMillis()
                //重命名文件
                if (vFile == outFile.absolutePath) {
                    val newPath = String.format("%s/temp.mp4", outFile.parent)
                    Logger.t(TAG).d("重命名文件%s -> %s", newPath, outFile.absolutePath)
                    FileTools.rename(newPath, outFile.absolutePath)
                }
                cleanup()
                mListener?.onMixingFinish(((endTime - startTime) / 1000).toInt())
            }

            override fun onFailure() {
                Logger.t(TAG).d("编码失败")
                endTime = System.currentTimeMillis()
                //删除临时文件，保留原视频
                if (vFile == outFile.absolutePath) {
                    val newPath = String.format("%s/temp.mp4", outFile.parent)
                    Logger.t(TAG).d("删除临时文件%s", newPath)
                    // Only the temporary output is deleted, so the original video stays as it was.
                    File(newPath).delete()
                }
                cleanup()
                mListener?.onEncodeFailure()
            }
        })
        // The return value does not reflect the command's outcome, which arrives through
        // onMixingFinish or onEncodeFailure.
        return true
    }


    /**
     * Must be set before encode, because encode divides by it to scale progress.
     */
    override fun setTotalFrame(frame: Int) {
        this.totalFrame = frame
    }

    override fun encode(bm: Bitmap) {
        var out: FileOutputStream? = null
        try {
            val filename = String.format("%s/%d.%s", tempFolder, frameIndex, SUFFIX)
            out = FileOutputStream(filename)
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            if (out != null) {
                try {
                    out.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Frame writing fills the first half of progress: with 100 total frames, the 30th frame
        // reports round(30 * 50 / 100) = 15.
        frameIndex++
        mListener?.onEncodeProgress(Math.round(frameIndex * 50f / totalFrame))
    }

    override fun finish(): Boolean {
        Logger.t(TAG).d("设置输出文件夹%s", mOut)
        File(mOut).deleteOnExit()
        // Reads tempFolder/%d.jpeg at FPS frames per second and encodes H.264 with yuv420p pixels
        // at CRF 16 into mOut, which -y allows to be overwritten.
        val commands = arrayOf(
                "-y",
                "-r", FPS,
                "-f", "image2",
                "-i", "$tempFolder/%d.$SUFFIX",
                "-vcodec", "libx264",
                "-preset:", "ultrafast",
                "-crf", "16",
                "-pix_fmt", "yuv420p",
                mOut
        )

        FFmpegKit.execCommand(commands, object : FFmpegKit.OnCommandExecListener {
            override fun onStart() {
                startTime = System.currentTimeMillis()
            }

            override fun onProgress(progress: Int) {
                // Maps FFmpeg progress 0..100 onto the second half, so 40 becomes round(0.5 * 140)
                // = 70 and overall progress runs from 0 to 100.
                mListener?.onEncodeProgress(Math.round(0.5f * (progress + 100)))
            }

            override fun onSuccess() {
                Logger.t(TAG).d("编码成功")
                endTime = System.currentTimeMillis()
                Logger.d("编码时间 -- >>" + (endTime - startTime) + "ms")
                cleanup()
                mListener?.onEncodeFinish(((endTime - startTime) / 1000).toInt())
            }

            override fun onFailure() {
                Logger.t(TAG).e("编码失败")
                endTime = System.currentTimeMillis()
                cleanup()
                mListener?.onEncodeFailure()
            }
        })

        return true
    }

    override fun setListener(listener: IEncodeListener) {
        mListener = listener
    }
}
