/*
 * Decodes individual frames of one video file into Bitmaps on request. A single render thread owns
 * the pipeline: the demuxer feeds MediaCodec, which decodes onto the TextureRenderer surface, and
 * each frame is drawn in the EGL context and read back through PBOFrameHolder. getFrame tries the
 * cheapest source first: the PBO's old or new frame, then cached output buffers, then more
 * decoding, and finally a seek to the previous sync sample. After each successful emit,
 * cacheNextFrame pre-decodes later frames, holding at most CACHE_SIZE output buffers. release
 * posts its teardown to the render thread, where the codec and GL work also runs.
 */
package com.belrelia.mediakit

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Handler
import android.os.HandlerThread
import com.jalvetec.log.JalvetecLogger
import com.belrelia.egltool.common.EGLHelper
import com.belrelia.egltool.common.TextureRenderer
import com.belrelia.egltool.common.shader.BaseShader
import com.belrelia.egltool.common.shader.Shader
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.min

/**
 * A requestWidth or requestHeight of zero or less (the default is -1) means the video's own size
 * is used.
 */
@SuppressLint("CheckResult")
class VideoKit(
    var path: String,
    var shader: Shader = BaseShader(),
    var requestWidth: Int = -1,
    var requestHeight: Int = -1
) {

    private val TAG = javaClass.simpleName
    /**
     * Every Rx subscription, decode step and GL call runs on this looper, so the EGL context made
     * current in init stays valid for all of them.
     */
    private val renderThread =
        HandlerThread("videokit-renderer").apply { priority = Thread.MAX_PRIORITY }
    private val renderHandler: Handler

    /**
     * The first access is in init's try block, so an IOException raised while creating the demuxer
     * marks the kit as uninitialized.
     */
    private val demuxer: VideoDemuxer by lazy {
        VideoDemuxer.create(path)
    }

    /**
     * The real size is kept when either request is non-positive or both requests exceed the video;
     * otherwise both sides are scaled by the smaller ratio, keeping the aspect ratio. For example,
     * a 1920x1080 video with a 960x960 request gives sw=0.5 and sh≈0.889, so the size is 960x540.
     */
    private val eglHelper: EGLHelper by lazy {
        val width: Int
        val height: Int
        if (requestWidth > demuxer.realWidth && requestHeight > demuxer.realHeight
            || requestWidth <= 0 || requestHeight <= 0
        ) {
            width = demuxer.realWidth
            height = demuxer.realHeight
        } else {
            val sw = requestWidth * 1F / demuxer.realWidth
            val sh = requestHeight * 1F / demuxer.realHeight
            val scale = min(sw, sh)
            width = (demuxer.realWidth * scale).toInt()
            height = (demuxer.realHeight * scale).toInt()
        }
        EGLHelper(width, height)
    }

    /**
     * Compares against oldFrameTime and newFrameTime in getFrame; -1 there means that slot holds
     * no frame.
     */
    private val pboFrameHolder by lazy {
        PBOFrameHolder(eglHelper.width, eglHelper.height)
    }

    private val textureRenderer: TextureRenderer by lazy {
        TextureRenderer(shader)
    }

    /**
     * The codec decodes onto the renderer's surface, so the renderer must exist first; both are
     * first touched in the block posted from init.
     */
    private val mediaCodecHelper: MediaCodecHelper by lazy {
        MediaCodecHelper(demuxer.mediaFormat, textureRenderer.getSurface())
    }

    /**
     * Microseconds, set to the requested milliseconds times 1000 in doOnSubscribe.
     */
    private var targetTime = 0L
    /**
     * Presentation time of the last dequeued output; 0 means nothing has been decoded since the
     * last seek.
     */
    private var currentDecodedTime = 0L
    private var currentSyncTime = 0L
    /**
     * isReadEnd is set once end of stream has been queued to the codec input; isDecodeEnd is set
     * once end of stream has come out of the codec, or by release.
     */
    private var isReadEnd = false
    private var isDecodeEnd = false

    val duration: Long by lazy {
        return@lazy demuxer.duration
    }

    /**
     * Caps the undrawn output buffers kept in outputBuffers; readInputBuffer also stops feeding
     * input while the cache is full.
     */
    private val CACHE_SIZE = 2
    private val outputBuffers = ArrayList<OutputBuffer>()

    private val compositeDisposable = CompositeDisposable()
    /**
     * Every emitter in this list receives the same result and is then removed in emitResult.
     */
    private val emitters = ArrayList<SingleEmitter<Bitmap>>()

    private val initialized: Boolean

    init {
        renderThread.start()
        renderHandler = Handler(renderThread.looper)
        // Only demuxer creation is synchronous here; the posted block runs later, so a codec start
        // failure is logged and does not change initialized.
        initialized = try {
            demuxer?.let { demuxer ->
                renderHandler.post {
                    // The context is made current before the renderer is created, so its GL
                    // objects live in this context; getSurface forces the renderer to exist before
                    // the codec is built on its surface.
                    eglHelper.makeCurrent()
                    textureRenderer.getSurface()
                    try {
                        mediaCodecHelper.start()
                    } catch (e: IllegalStateException) {
                        JalvetecLogger.t(demuxer.TAG).e(
                            e,
                            "decode video $path ," +
                                    "mime ${demuxer.mediaFormat.getMime()} ," +
                                    "width ${demuxer.mediaFormat.getWidth()}, " +
                                    "height ${demuxer.mediaFormat.getHeight()}"
                        )
                    }
                }
            }
            true
        } catch (e: IOException) {
            JalvetecLogger.t(TAG).e(e, e.message)
            false
        }
    }

    // Re-posted until the target frame has been decoded
    private val decodeRunnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                decodeTargetFrame()
            }
        }
    }

    // Re-posted while fewer than CACHE_SIZE output buffers are cached
    private val cacheRunnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                cacheNextFrame()
            }
        }
    }

    /**
     * time is in milliseconds. The body runs on the render thread when subscribed, the result
     * arrives on the main thread, and after 3 seconds all queued render work is dropped and the
     * subscriber gets a TimeoutException.
     */
    fun getFrame(time: Long): Single<Bitmap> {
        val startTime = System.currentTimeMillis()
        return Single.create<Bitmap> { emitter ->
            JalvetecLogger.t(TAG).d("frame target $time current sampleTime ${demuxer.sampleTime}")
            val decodeStart = System.currentTimeMillis()
            emitters.add(emitter)
            // A second request for the same time is only queued; it is answered together with the
            // pending one.
            if (emitters.size > 1) {
                JalvetecLogger.t(TAG).e("emitters size err")
            } else {
                // Drops cached buffers whose frame ends at or before the target, because decoding
                // only moves forward from them.
                refreshData(targetTime)
                val intervalTime = demuxer.preSyncTime(time)
                when {
                    // For each slot, the time check tests whether the target falls inside that
                    // frame's duration.
                    pboFrameHolder.oldFrameTime != -1L && sameFrame(pboFrameHolder.oldFrameTime, targetTime) -> {
                        JalvetecLogger.t(TAG).d("frame case cache in pbo")
                        emitResult(pboFrameHolder.fetchOldFrame())
                    }

                    pboFrameHolder.newFrameTime != -1L && sameFrame(pboFrameHolder.newFrameTime, targetTime) -> {
                        JalvetecLogger.t(TAG).d("frame case cache in new pbo")
                        emitResult(pboFrameHolder.fetchNewFrame())
                    }

                    else -> {
                        val outputIndex = indexOf(outputBuffers, targetTime)
                        when {
                            outputIndex != -1 -> {
                                JalvetecLogger.t(TAG).d("frame case cache in output buffer")
                                val outputBuffer = outputBuffers[outputIndex]
                                outputBuffers.remove(outputBuffer)
                                renderOutputBuffer(outputBuffer, true)
                            }

                            // Continues decoding when the target lies 0 to 6 frame durations after
                            // the last decoded frame. With perFrameTime 33333, firstSampleTime 0
                            // and a last decoded frame at 1000000, this covers targets from
                            // 1000000 to 1199998.
                            currentDecodedTime != 0L && inFrameRange(
                                currentDecodedTime,
                                targetTime,
                                0,
                                6
                            ) -> {
                                JalvetecLogger.t(TAG).d("frame case continue decode frame range")
                                decodeTargetFrame()
                            }

                            // Continues without seeking when the value from preSyncTime lies
                            // between the last key frame read and the demuxer's current position,
                            // and the target is not before the last decoded frame.
                            intervalTime < demuxer.sampleTime
                                    && intervalTime >= currentSyncTime
                                    && !earlyFrame(currentDecodedTime, targetTime)
                            -> {
                                JalvetecLogger.t(TAG).d("frame case continue decode")
                                decodeTargetFrame()
                            }

                            else -> {
                                JalvetecLogger.t(TAG).d("frame case init decode")
                                // Seeking resets the codec, cache and PBO state before decoding
                                // starts again.
                                seekTo(targetTime)
                                decodeTargetFrame()
                            }
                        }
                    }
                }
            }
            val decodeCost = System.currentTimeMillis() - decodeStart
            val getFrameCost = System.currentTimeMillis() - startTime
            JalvetecLogger.t(TAG)
                .d(
                    "decode frame cost $decodeCost , get frame cost $getFrameCost, outputBuffers ${outputBuffers.size}"
                )
        }.doOnSubscribe {
            // A new target time drops the pending requests and the scheduled caching
            if (emitters.isEmpty() || this.targetTime != time * 1000) {
                compositeDisposable.clear()
                emitters.clear()

                renderHandler.removeCallbacks(cacheRunnable)
            }
            this.targetTime = time * 1000
            compositeDisposable.add(it)
        }.subscribeOn(
            AndroidSchedulers.from(renderThread.looper)
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).timeout(3, TimeUnit.SECONDS, AndroidSchedulers.from(renderThread.looper)) {
            JalvetecLogger.t(TAG).d("getFrame timeout")
            renderHandler.removeCallbacks(cacheRunnable)
            renderHandler.removeCallbacks(decodeRunnable)
            renderHandler.removeCallbacksAndMessages(null)
            Single.error<Bitmap>(TimeoutException("getFrame timeout")).subscribe(it)
        }
    }

    /**
     * If the demuxer failed to open, only the thread is stopped. Otherwise isDecodeEnd is set at
     * once, so already queued decode or cache runs return early. Teardown then runs on the render
     * thread: buffers go back to the codec before it is released, and GL objects are freed before
     * the EGL context is destroyed.
     */
    fun release() {
        if (!initialized) {
            renderThread.quit()
            return
        }
        isDecodeEnd = true
        renderHandler.post {
            renderHandler.removeCallbacks(decodeRunnable)
            renderHandler.removeCallbacks(cacheRunnable)
            renderHandler.removeCallbacksAndMessages(null)

            releaseOutputBuffers()
            mediaCodecHelper.release()
            pboFrameHolder.destroy()
            demuxer.release()
            textureRenderer.release()
            eglHelper.destroy()
            compositeDisposable.clear()

            renderThread.quit()
        }
    }

    private fun seekTo(targetTime: Long) {
        demuxer.seekTo(targetTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // A negative sample time means no sample was found. The target then moves 10 ms (10000 µs)
        // later and the seek is retried until the requested time exceeds duration; the retry also
        // shifts the instance targetTime that decoding matches.
        currentSyncTime = demuxer.sampleTime
        when {
            currentSyncTime < 0 -> {
                if (targetTime > duration) return
                this.targetTime += 10 * 1000L
                seekTo(this.targetTime)
            }
            else -> {
                releaseOutputBuffers()
                currentDecodedTime = 0L
                isReadEnd = false
                isDecodeEnd = false
                mediaCodecHelper.reset()
                pboFrameHolder.reset()
            }
        }
    }

    /**
     * Returns every cached buffer to the codec without rendering it.
     */
    private fun releaseOutputBuffers() {
        outputBuffers.forEach {
            mediaCodecHelper.releaseOutputBuffer(it, false)
        }
        outputBuffers.clear()
    }

    /**
     * Each call queues at most one input sample and drains the outputs without blocking. Frames
     * before the target are released unrendered, and the first frame whose slot contains the
     * target, or which lies after it, is rendered and emitted. With perFrameTime 40000 and
     * firstSampleTime 0, a target of 100000 is satisfied by the frame at 80000.
     */
    private fun decodeTargetFrame() {
        if (isDecodeEnd) return
        readInputBuffer()
        var outputBuffer = mediaCodecHelper.dequeueOutputBuffer(0)
        while (outputBuffer != null) {
            when {
                outputBuffer.info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 -> {
                    currentDecodedTime = outputBuffer.info.presentationTimeUs
                    when {
                        sameFrame(currentDecodedTime, targetTime) ||
                                earlyFrame(currentDecodedTime, targetTime) -> {
                            renderOutputBuffer(outputBuffer, true)
                            return
                        }
                        else -> {
                            mediaCodecHelper.releaseOutputBuffer(outputBuffer, false)
                            outputBuffer = mediaCodecHelper.dequeueOutputBuffer(0)
                        }
                    }
                }
                else -> {
                    // End of stream emits nothing, so a pending request ends only through the
                    // timeout.
                    isDecodeEnd = true
                    mediaCodecHelper.releaseOutputBuffer(outputBuffer, false)
                    return
                }
            }
        }
        // Removing the callback first keeps a single decode runnable queued; it retries after 1 ms
        // while the codec has no output ready.
        renderHandler.removeCallbacks(decodeRunnable)
        renderHandler.postDelayed(decodeRunnable, 1)
    }

    /**
     * Runs right after each successful emit. Frames after the target are rendered into the PBO
     * while its new frame is not after the target; once it is, later frames are kept in
     * outputBuffers. Frames at or before the target are released.
     */
    private fun cacheNextFrame() {
        JalvetecLogger.t(TAG).d("cacheNextFrame")
        if (isDecodeEnd) return
        readInputBuffer()
        var outputBuffer = mediaCodecHelper.dequeueOutputBuffer(0)
        while (outputBuffer != null) {
            when {
                outputBuffer.info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 -> {
                    currentDecodedTime = outputBuffer.info.presentationTimeUs
                    when {
                        earlyFrame(currentDecodedTime, targetTime) -> {
                            if (earlyFrame(pboFrameHolder.newFrameTime, targetTime)) {
                                outputBuffers.add(outputBuffer)
                            } else {
                                renderOutputBuffer(outputBuffer)
                            }
                        }
                        else -> {
                            mediaCodecHelper.releaseOutputBuffer(outputBuffer, false)
                        }
                    }
                }
                else -> {
                    isDecodeEnd = true
                    mediaCodecHelper.releaseOutputBuffer(outputBuffer, false)
                }
            }
            outputBuffer = mediaCodecHelper.dequeueOutputBuffer(0)
        }
        // Reschedules itself every 1 ms until CACHE_SIZE buffers are held or decoding has ended.
        if (outputBuffers.size < CACHE_SIZE) {
            renderHandler.removeCallbacks(cacheRunnable)
            renderHandler.postDelayed(cacheRunnable, 1)
        }
    }

    private fun readInputBuffer() {
        if (!isReadEnd && outputBuffers.size < CACHE_SIZE) {
            // The key-frame time is recorded before reading, because advance() moves sampleTime
            // and sampleFlags on to the next sample.
            if (demuxer.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                currentSyncTime = demuxer.sampleTime
            }
            val inputBuffer = mediaCodecHelper.dequeueInputBuffer()
            if (inputBuffer != null) {
                val sampleSize = demuxer.readSampleData(inputBuffer.buffer, 0)
                // No more samples: an empty buffer flagged end of stream is queued once, and
                // isReadEnd blocks further reads.
                if (sampleSize <= 0) {
                    inputBuffer.size = 0
                    inputBuffer.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    mediaCodecHelper.queueInputBuffer(inputBuffer)
                    isReadEnd = true
                } else {
                    inputBuffer.presentationTime = demuxer.sampleTime
                    inputBuffer.size = sampleSize
                    inputBuffer.flags = demuxer.sampleFlags
                    mediaCodecHelper.queueInputBuffer(inputBuffer)
                    demuxer.advance()
                }
            }
        }
    }

    private fun renderOutputBuffer(outputBuffer: OutputBuffer, emitter: Boolean = false) {
        // Releasing with render=true sends the frame to the renderer's surface; awaitNewImg waits
        // for it before drawing and reading it into the PBO tagged with its presentation time.
        mediaCodecHelper.releaseOutputBuffer(outputBuffer, true)
        try {
            textureRenderer.awaitNewImg()
            textureRenderer.draw(true)
            pboFrameHolder.bindPixelBuffer(outputBuffer.info.presentationTimeUs)
            if (emitter) {
                emitResult(pboFrameHolder.fetchNewFrame())
            }
        } catch (e: RuntimeException) {
            JalvetecLogger.t(TAG).e(e, e.message)
            if (emitter) {
                emitResult(throwable = e)
            }
        }
    }

    private fun refreshData(targetTime: Long) {
        // The matching buffers are collected first and removed afterwards, so the list is not
        // changed while it is being iterated.
        val outputBuffersFiltered = outputBuffers.mapNotNull {
            val isMatch = laterFrame(it.info.presentationTimeUs, targetTime)
            if (isMatch) {
                mediaCodecHelper.releaseOutputBuffer(it, false)
            }
            it.takeIf { isMatch }
        }
        outputBuffersFiltered.forEach {
            outputBuffers.remove(it)
        }
    }

    private fun emitResult(bitmap: Bitmap? = null, throwable: Throwable? = null) {
        if (bitmap != null) {
            emitters.forEach { it.onSuccess(bitmap) }
            // Caching starts synchronously, before the emitters are cleared below.
            cacheNextFrame()
        }
        if (throwable != null) {
            emitters.forEach { it.tryOnError(throwable) }
        }
        emitters.clear()
    }

    /**
     * true : time lies before the frame
     */
    private fun earlyFrame(frameTime: Long, time: Long): Boolean {
        // Frame times are shifted by firstSampleTime, so request times count from the first
        // sample. For any frame, exactly one of earlyFrame, sameFrame and laterFrame is true.
        return time < frameTime - demuxer.firstSampleTime
    }

    /**
     * True when time is at or after the end of the frame's slot, i.e. the frame lies wholly before
     * the time.
     */
    private fun laterFrame(frameTime: Long, time: Long): Boolean {
        return time >= frameTime + demuxer.perFrameTime - demuxer.firstSampleTime
    }

    private fun inFrameRange(frameTime: Long, time: Long, start: Long, end: Long): Boolean {
        // Inclusive range from start to end frame durations after the frame's shifted start.
        return time in (frameTime - demuxer.firstSampleTime + start * demuxer.perFrameTime..frameTime - demuxer.firstSampleTime + end * demuxer.perFrameTime)
    }

    private fun sameFrame(frameTime: Long, time: Long): Boolean {
        // Half-open slot of one frame duration. With firstSampleTime 0 and perFrameTime 33333, the
        // frame at 66666 covers 66666 to 99998.
        return time in (frameTime - demuxer.firstSampleTime until frameTime + demuxer.perFrameTime - demuxer.firstSampleTime)
    }

    /**
     * Linear scan that returns the first cached buffer whose slot contains the time, or -1.
     */
    private fun indexOf(buffers: ArrayList<OutputBuffer>, time: Long): Int {
        buffers.forEachIndexed { index, outputBuffer ->
            if (sameFrame(outputBuffer.info.presentationTimeUs, time)) {
                return index
            }
        }
        return -1
    }

    private fun frameIndex(frames: ArrayList<Long>, time: Long): Int {
        val start = System.currentTimeMillis()
        // Binary search over frame times sorted in ascending order; the comparator reports a frame
        // lying before the time as smaller, so the search moves toward later frames.
        val index = frames.binarySearch(time, Comparator<Long> { frameTime, time ->
            when {
                sameFrame(frameTime, time) -> 0
                laterFrame(frameTime, time) -> -1
                else -> 1
            }
        })
        if (index >= 0) return index
        // Reached only on a miss, so the cost of a search that finds a frame is never logged.
        JalvetecLogger.t(TAG).d("frame index cost ${System.currentTimeMillis() - start}")
        return -1
    }
}
