/*
 * Wraps one retriever implementation, chosen once at construction, and forwards every interface
 * call to it, catching any exception, logging its message under the class name and returning a
 * fallback instead of throwing. Instances come only from create, since the constructor is private.
 * A failed setDataSource is only logged, so later frame or metadata calls still reach the
 * delegate, and if those throw they return their fallback.
 */
package com.jalvetec.framework.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface

import com.orhanobut.logger.Logger

import java.io.FileDescriptor

class MediaMetadataRetrieverCompat private constructor(type: Int) : IMediaMetadataRetriever {
    /**
     * Resolves to the simple class name and serves as the logger tag for every caught exception.
     */
    private val TAG = this.javaClass.simpleName

    /**
     * Set on every branch of init, so it is assigned before any override can call it.
     */
    private var mMediaMetadataRetriever: IMediaMetadataRetriever

    init {
        // AUTOMATIC queries the device codec list on each construction, so every create() call
        // repeats that scan.
        if (type == AUTOMATIC) {
            // 设备不支持h264解码时使用FFmpeg
            mMediaMetadataRetriever = if (MediaCodecSupportUtils.isSupportCodec("h264")) {
                ExactMediaMetadataRetriever()
            } else {
                FFmpegMediaMetadataRetriever()
            }
        } else if (type == FFMPEG) {
            mMediaMetadataRetriever = FFmpegMediaMetadataRetriever()
        } else if (type == ANDROID) {
            mMediaMetadataRetriever = ExactMediaMetadataRetriever()
        } else {
            // Any other type value, such as 5, lands here and gets the same implementation as
            // ANDROID.
            mMediaMetadataRetriever = ExactMediaMetadataRetriever()
        }
    }

    override fun setDataSource(path: String) {
        // The declared IllegalArgumentException and IOException are swallowed too, so callers
        // cannot tell whether the source was set; a null message is logged as an empty line.
        try {
            mMediaMetadataRetriever.setDataSource(path)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun setDataSource(uri: String, headers: Map<String, String>) {
        try {
            mMediaMetadataRetriever.setDataSource(uri, headers)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun setDataSource(fd: FileDescriptor) {
        try {
            mMediaMetadataRetriever.setDataSource(fd)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        try {
            mMediaMetadataRetriever.setDataSource(fd, offset, length)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun setDataSource(context: Context, uri: Uri) {
        try {
            mMediaMetadataRetriever.setDataSource(context, uri)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun getFrameAtTime(): Bitmap? {
        try {
            // If the delegate throws, execution falls through to the null return below.
            return mMediaMetadataRetriever.getFrameAtTime()
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
        return null
    }

    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getFrameAtTime(timeUs, option)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
        return null
    }

    override fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getScaledFrameAtTime(timeUs, width, height)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
        return null
    }

    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? {
        try {
            return mMediaMetadataRetriever.getScaledFrameAtTime(timeUs, option, width, height)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
        return null
    }

    override fun setSurface(surface: Surface) {
        try {
            mMediaMetadataRetriever.setSurface(surface)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    override fun getEmbeddedPicture(): ByteArray? {
        try {
            return mMediaMetadataRetriever.getEmbeddedPicture()
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }

        return null
    }

    /**
     * Unlike the frame and picture getters, a thrown exception yields an empty string here, while
     * a null from the delegate is still returned as null.
     */
    override fun extractMetadata(key: Int): String? {
        try {
            return mMediaMetadataRetriever.extractMetadata(key)
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
        return ""
    }

    /**
     * Errors during release are logged and not rethrown, so callers may call it unconditionally
     * when finished.
     */
    override fun release() {
        try {
            mMediaMetadataRetriever.release()
        } catch (e: Exception) {
            Logger.t(TAG).e(e.message.orEmpty())
        }
    }

    companion object {
        val AUTOMATIC = 0
        val ANDROID = 1
        val FFMPEG = 2

        /**
         * Always builds a new instance, so the nullable return type never actually carries null
         * here.
         */
        fun create(): IMediaMetadataRetriever? {
            return MediaMetadataRetrieverCompat(MediaMetadataRetrieverCompat.AUTOMATIC)
        }

        /**
         * The type is not checked, so values outside 0 to 2 behave like ANDROID.
         */
        fun create(type: Int): IMediaMetadataRetriever? {
            return MediaMetadataRetrieverCompat(type)
        }
    }
}
