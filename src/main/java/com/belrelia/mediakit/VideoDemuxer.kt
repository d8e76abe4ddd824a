/*
 * Opens a file with MediaExtractor and selects the first track whose MIME type starts with video/.
 * Its duration, rotated display size, frame interval and first sample time are worked out once, at
 * construction. The sample calls then pass straight to that extractor, so they share one read
 * position that advance and seekTo move. preSyncTime uses an extractor of its own and leaves that
 * position alone.
 */
package com.belrelia.mediakit

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

fun MediaFormat.getMime(): String? = getString(MediaFormat.KEY_MIME)

fun MediaFormat.getWidth(): Int = getInteger(MediaFormat.KEY_WIDTH)

fun MediaFormat.getHeight(): Int = getInteger(MediaFormat.KEY_HEIGHT)

/**
 * Reads the samples of a file's first video track with MediaExtractor. Times are in microseconds.
 */
class VideoDemuxer private constructor(private val path: String) {
    val TAG: String = javaClass.simpleName
    private val extractor = MediaExtractor()
    val mediaFormat: MediaFormat
    val duration: Long
    /** The size as shown, with the rotation of the track applied. */
    val realWidth: Int
    val realHeight: Int
    val firstSampleTime: Long
    val perFrameTime: Long

    init {
        extractor.setDataSource(path)
        // Throws IOException when no track is video, just as setDataSource does for a file it
        // cannot open.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getMime()?.startsWith("video/") == true
        } ?: throw IOException("no video track in $path")
        extractor.selectTrack(track)
        mediaFormat = extractor.getTrackFormat(track)
        duration = if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) mediaFormat.getLong(MediaFormat.KEY_DURATION) else 0L
        val rotation = if (mediaFormat.containsKey(KEY_ROTATION)) mediaFormat.getInteger(KEY_ROTATION) else 0
        // A rotation of 90 or 270 swaps the sides: 1920 x 1080 at 90 gives realWidth 1080 and
        // realHeight 1920, while 180 leaves them as they are.
        val rotated = rotation % 180 != 0
        realWidth = if (rotated) mediaFormat.getHeight() else mediaFormat.getWidth()
        realHeight = if (rotated) mediaFormat.getWidth() else mediaFormat.getHeight()
        val frameRate = if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE) else 0
        // Whole microseconds per frame: 25 fps gives 40000, and a missing or zero rate falls back
        // to 30, giving 33333.
        perFrameTime = 1_000_000L / (if (frameRate > 0) frameRate else DEFAULT_FRAME_RATE)
        // sampleTime is -1 when there is no sample, and this records 0 in that case.
        firstSampleTime = extractor.sampleTime.coerceAtLeast(0L)
    }

    val sampleTime: Long get() = extractor.sampleTime

    val sampleFlags: Int get() = extractor.sampleFlags

    fun readSampleData(buffer: ByteBuffer, offset: Int): Int = extractor.readSampleData(buffer, offset)

    fun advance(): Boolean = extractor.advance()

    fun seekTo(time: Long, mode: Int) = extractor.seekTo(time, mode)

    /** The time of the sync sample at or before [time]. */
    fun preSyncTime(time: Long): Long {
        // A separate extractor, released in finally, so the main one keeps its position.
        val probe = MediaExtractor()
        return try {
            probe.setDataSource(path)
            probe.selectTrack((0 until probe.trackCount).first { probe.getTrackFormat(it).getMime()?.startsWith("video/") == true })
            probe.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            probe.sampleTime
        } finally {
            probe.release()
        }
    }

    fun release() = extractor.release()

    companion object {
        private const val KEY_ROTATION = "rotation-degrees"
        private const val DEFAULT_FRAME_RATE = 30

        @Throws(IOException::class)
        fun create(path: String) = VideoDemuxer(path)
    }
}
