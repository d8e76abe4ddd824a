package com.belrelia.mediakit

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer

class InputBuffer(val index: Int, val buffer: ByteBuffer) {
    var size = 0
    var flags = 0
    var presentationTime = 0L
}

class OutputBuffer(val index: Int, val info: MediaCodec.BufferInfo)

/** A decoder for [format] that renders to [surface]. */
class MediaCodecHelper(format: MediaFormat, surface: Surface) {
    private val codec: MediaCodec = MediaCodec.createDecoderByType(format.getMime()!!).apply {
        configure(format, surface, null, 0)
    }

    fun start() = codec.start()

    /** Drops all queued input and output, as after a seek. */
    fun reset() = codec.flush()

    fun release() {
        codec.stop()
        codec.release()
    }

    fun dequeueInputBuffer(timeoutUs: Long = TIMEOUT_US): InputBuffer? {
        val index = codec.dequeueInputBuffer(timeoutUs)
        if (index < 0) return null
        return InputBuffer(index, codec.getInputBuffer(index)!!)
    }

    fun queueInputBuffer(input: InputBuffer) =
        codec.queueInputBuffer(input.index, 0, input.size, input.presentationTime, input.flags)

    /** The next decoded buffer, or null when none is ready (format and buffer changes are skipped). */
    fun dequeueOutputBuffer(timeoutUs: Long): OutputBuffer? {
        val info = MediaCodec.BufferInfo()
        val index = codec.dequeueOutputBuffer(info, timeoutUs)
        return if (index >= 0) OutputBuffer(index, info) else null
    }

    fun releaseOutputBuffer(output: OutputBuffer, render: Boolean) = codec.releaseOutputBuffer(output.index, render)

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
