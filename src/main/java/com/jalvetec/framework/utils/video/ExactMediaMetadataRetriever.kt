package com.jalvetec.framework.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.Surface
import java.io.FileDescriptor

/**
 * The platform's MediaMetadataRetriever behind IMediaMetadataRetriever; option and key numbers
 * are the platform's own.
 */
open class ExactMediaMetadataRetriever : IMediaMetadataRetriever {
    protected val retriever = MediaMetadataRetriever()

    override fun setDataSource(path: String) = retriever.setDataSource(path)

    override fun setDataSource(uri: String, headers: Map<String, String>) = retriever.setDataSource(uri, headers)

    override fun setDataSource(fd: FileDescriptor) = retriever.setDataSource(fd)

    override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) = retriever.setDataSource(fd, offset, length)

    override fun setDataSource(context: Context, uri: Uri) = retriever.setDataSource(context, uri)

    override fun getFrameAtTime(): Bitmap? = retriever.frameAtTime

    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = retriever.getFrameAtTime(timeUs, option)

    override fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap? =
        getScaledFrameAtTime(timeUs, IMediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)

    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        retriever.getScaledFrameAtTime(timeUs, option, width, height)

    /**
     * The platform retriever draws on no surface.
     */
    override fun setSurface(surface: Surface) {}

    override fun getEmbeddedPicture(): ByteArray? = retriever.embeddedPicture

    override fun extractMetadata(key: Int): String? = retriever.extractMetadata(key)

    override fun release() = retriever.release()
}
