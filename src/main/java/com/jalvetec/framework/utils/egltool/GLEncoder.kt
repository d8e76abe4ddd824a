/*
 * Records OpenGL drawing into an H.264 MP4 file and can check whether the device can encode a
 * given size. GLEncoder wires three pieces in a fixed order: MediaCodec provides an input Surface,
 * EGL wraps that Surface as the window it renders into, and MediaMuxer writes the encoded output.
 * Each frame first drains finished output to the muxer, then draws, timestamps and swaps the new
 * frame into the codec. done signals end of stream, drains what is left and tears everything down.
 * The muxer can start only after the codec reports its output format, so that start happens inside
 * the drain loop.
 */
package com.jalvetec.framework.utils.egltool

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface
import java.io.File

private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
private const val FRAME_RATE = 25
private const val I_FRAME_INTERVAL = 1

/**
 * 0 when the device has an H.264 encoder that takes width x height, -1 when it has none, -2 when
 * none of them takes that size.
 */
fun checkEncoder(width: Int, height: Int): Int {
    val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(MIME, ignoreCase = true) } }
    if (encoders.isEmpty()) return -1
    // A codec that has no video capabilities counts as not taking the size.
    return if (encoders.any { it.getCapabilitiesForType(MIME).videoCapabilities?.isSizeSupported(width, height) == true }) 0 else -2
}

/**
 * Encodes what GL draws into an MP4 file: an H.264 MediaCodec takes its input from a window
 * surface that an EGL context on the calling thread draws into; every frame gets the
 * presentation time it is drawn with. Call init, then onDrawFrame per frame, then done, all on
 * one thread.
 */
class GLEncoder(private val outputFile: File, private val width: Int, private val height: Int) {
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var inputSurface: Surface? = null
    /**
     * Stays -1 until the muxer adds the track at the first output-format change.
     */
    private var trackIndex = -1
    /**
     * Guards sample writes and the muxer stop, because MediaMuxer throws if it is written to or
     * stopped before it starts.
     */
    private var muxerStarted = false
    /**
     * Reused for every dequeue; the codec fills in offset, size, time and flags.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    fun init() {
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            // The surface colour format means frames arrive through the input surface, not through
            // input buffers.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            // Four bits per pixel each second. For example, 1280x720 gives 3,686,400 bit/s.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        }
        codec = MediaCodec.createEncoderByType(MIME).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // createInputSurface must be called after configure and before start.
            inputSurface = createInputSurface()
            start()
        }
        outputFile.parentFile?.mkdirs()
        // The muxer is created here but is started only inside drain, once the output format is
        // known.
        muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // EGL is set up last because its window surface wraps inputSurface.
        setupEgl()
    }

    private fun setupEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // version receives the major and minor numbers at offsets 0 and 1.
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        // Asks for at most one config and throws IllegalStateException when none matches.
        check(EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, num, 0) && num[0] > 0) { "no EGL config" }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, intArrayOf(EGL14.EGL_NONE), 0)
        // Binds the context to the calling thread, which is why every later call must come from
        // that same thread.
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) { "eglMakeCurrent failed" }
    }

    /**
     * Lets the encoder take what it has, draws the frame and sends it with frameTime (ns).
     */
    fun onDrawFrame(frameTime: Long, onDraw: () -> Unit) {
        // Draining first keeps the encoder's output queue from filling up and stalling the next
        // frame.
        drain(false)
        onDraw()
        // Must come before the swap, because the swap is what submits the frame to the codec. At
        // 25 fps, frame n would carry n x 40,000,000 ns.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, frameTime)
        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * Ends the stream, writes what is left and releases the encoder, the file and EGL.
     */
    fun done() {
        // Signals end of input, then keeps draining until the end-of-stream buffer has been
        // handled.
        drain(true)
        codec?.run { stop(); release() }
        codec = null
        muxer?.run {
            // Stopping a muxer that never started would throw, hence the check.
            if (muxerStarted) stop()
            release()
        }
        muxer = null
        // Skipped when no display was obtained. Unbinding first is what allows the surface and
        // context to be destroyed.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY
        // Released only after the EGL surface that wrapped it is gone.
        inputSurface?.release()
        inputSurface = null
    }

    private fun drain(endOfStream: Boolean) {
        // Returns at once after done has set the codec to null.
        val codec = codec ?: return
        // Valid only for surface input; the codec then ends its output with a buffer flagged end
        // of stream.
        if (endOfStream) codec.signalEndOfInputStream()
        while (true) {
            // Waits at most 10 ms for each buffer.
            val index = codec.dequeueOutputBuffer(bufferInfo, 10_000)
            when {
                // Without end of stream, a lack of ready output ends the drain. At end of stream,
                // the loop keeps waiting until the end-of-stream flag arrives.
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Happens once, before the first encoded frame. The format carries the codec
                    // config, so the track can be added and the muxer started.
                    trackIndex = muxer!!.addTrack(codec.outputFormat)
                    muxer!!.start()
                    muxerStarted = true
                }
                index >= 0 -> {
                    val data = codec.getOutputBuffer(index)!!
                    // Codec-config data is already part of the format given to addTrack, so its
                    // size is set to zero and it is not written.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) bufferInfo.size = 0
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (bufferInfo.size != 0 && muxerStarted) {
                        // Narrows the buffer to the valid bytes before writing.
                        data.position(bufferInfo.offset)
                        data.limit(bufferInfo.offset + bufferInfo.size)
                        muxer!!.writeSampleData(trackIndex, data, bufferInfo)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
