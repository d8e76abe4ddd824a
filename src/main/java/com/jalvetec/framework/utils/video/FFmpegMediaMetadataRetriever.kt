package com.jalvetec.framework.utils.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalvetec.ffmpegkit.FFmpegKit
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * For devices without an H.264 decoder: frames are decoded by FFmpeg (one frame written to a
 * temporary PNG and read back); the container's metadata still comes from the platform, which
 * needs no decoder for it. Only a file path can be a source for the frames.
 */
class FFmpegMediaMetadataRetriever : ExactMediaMetadataRetriever() {
    private var path: String? = null

    override fun setDataSource(path: String) {
        super.setDataSource(path)
        this.path = path
    }

    override fun getFrameAtTime(): Bitmap? = getFrameAtTime(0, IMediaMetadataRetriever.OPTION_CLOSEST_SYNC)

    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = extractFrame(timeUs, null)

    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        extractFrame(timeUs, "${width}x$height")

    private fun extractFrame(timeUs: Long, size: String?): Bitmap? {
        val source = path ?: return null
        val out = File.createTempFile("frame", ".png")
        try {
            val cmd = arrayListOf("-y", "-ss", String.format(Locale.US, "%.3f", timeUs / 1_000_000.0), "-i", source, "-frames:v", "1")
            if (size != null) cmd += listOf("-s", size)
            cmd += out.absolutePath
            var ok = false
            val done = CountDownLatch(1)
            // FFmpegKit runs the command on its own thread; the frame is waited for here.
            FFmpegKit.execCommand(cmd.toTypedArray(), object : FFmpegKit.OnCommandExecListener {
                override fun onStart() {}
                override fun onProgress(progress: Int) {}
                override fun onSuccess() {
                    ok = true
                    done.countDown()
                }
                override fun onFailure() {
                    done.countDown()
                }
            })
            done.await(30, TimeUnit.SECONDS)
            return if (ok) BitmapFactory.decodeFile(out.absolutePath) else null
        } finally {
            out.delete()
        }
    }
}
