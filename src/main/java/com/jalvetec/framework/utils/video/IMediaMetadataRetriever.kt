package com.jalvetec.framework.utils.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface

import java.io.FileDescriptor
import java.io.IOException

/**
 * Common contract for frame and metadata retrieval, so Android and FFmpeg backends can be swapped.
 * The call order is setDataSource, then the frame and metadata calls, then release.
 */
interface IMediaMetadataRetriever {

    /**
     * 设置要检索帧和/或元数据的数据源。
     * @param path 数据源的路径。
     */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(path: String)

    /**
     * 设置要检索帧和/或元数据的数据源。
     * 使用Content提供程序的方法支持引用Content（内容）的URL（content://…）。
     * 调用方提供适当的访问权限（授权）。
     * @param uri 要使用的内容的URI。
     * @param headers 与URI关联的标题仅用于HTTP URI。
     */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(uri: String, headers: Map<String, String>)

    /**
     * 设置要检索帧和/或元数据的数据源。 
     * 文件描述符必须可查找（不是流）。
     * @param fd 文件描述符
     */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(fd: FileDescriptor)

    /**
     * 设置要检索帧和/或元数据的数据源。 
     * 适用于嵌入多个媒体的数据容器（如MP4容器）。
     * 设置数据源时，偏移量和长度控制数据流应从何处开始。
     * 偏移量表示起始字节，长度表示包括起始字节的媒体流的总大小。
     * 文件描述符必须可查找（不是流）。
     * @param fd 文件描述符
     * @param offset 数据源的偏移量（以字节为单位）。
     * @param length 数据源的长度（以字节为单位）。
     */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(fd: FileDescriptor, offset: Long, length: Long)

    /**
    使用 ContentProvider 的方法支持引用内容的 URL (content://..), 调用者需要提供适当的权限.
     * @param context The Context within which to access the data source.
     * @param uri The URI of the content to use as the data source.
     */
    @Throws(IllegalArgumentException::class, IOException::class)
    fun setDataSource(context: Context, uri: Uri)

    /**
     * 获取在任意且不一定代表性的时间获取的帧。
     * 使用 getScaledFrameAtTime() 控制输出图像的大小。
     * 如果无法获取帧或方法调用失败，则返回null。
     * 这是一个昂贵的操作。
     */
    fun getFrameAtTime(): Bitmap?

    /**
     * 获取表示指定时间位置的帧。
     * @param timeUs 时间位置（以微秒为单位）。
     * @param option 取帧方式，如 OPTION_CLOSEST_SYNC。
     */
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap?

    /**
     * 获取在任意且不一定代表性的时间获取的帧，并使用源维度的缩放版本。
     * 这是一个昂贵的操作。
     * 如果无法获取帧或方法调用失败，则返回null。
     * @param width 以像素为单位的目标宽度。
     * @param height 以像素为单位的目标高度。
     */
    fun getScaledFrameAtTime(timeUs: Long, width: Int, height: Int): Bitmap?


    fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap?

    /**
     * 设置视频帧将被呈现到的Surface
     */
    fun setSurface(surface: Surface)

    /**
     * 如果提供，则获取相关的嵌入式缩略图或封面图片数据。
     * @return 嵌入图片的null或字节数组
     */
    fun getEmbeddedPicture(): ByteArray?

    /**
     * 获取嵌入在媒体源中或关联的元数据。
     */
    fun extractMetadata(key: Int): String?

    /**
     * 释放持有的资源。
     */
    fun release()

    /**
     * Option and key numbers are passed straight to the backing retriever. Changing a value
     * changes which option or field the backend uses.
     */
    companion object {
        // Values for the option argument of getFrameAtTime and getScaledFrameAtTime. The SYNC
        // options pick a sync (key) frame before, after or nearest to timeUs. CLOSEST picks the
        // nearest frame of any kind.
        val OPTION_PREVIOUS_SYNC = 0

        val OPTION_NEXT_SYNC = 1

        val OPTION_CLOSEST_SYNC = 2

        val OPTION_CLOSEST = 3

        // Keys for extractMetadata. All results are returned as strings, even numeric fields, so
        // callers must parse them.
        val METADATA_KEY_ALBUM = 1

        val METADATA_KEY_ARTIST = 2

        val METADATA_KEY_AUTHOR = 3

        val METADATA_KEY_COMPOSER = 4

        val METADATA_KEY_DATE = 5

        val METADATA_KEY_GENRE = 6

        val METADATA_KEY_TITLE = 7

        val METADATA_KEY_YEAR = 8

        // The duration comes back as a string to parse. For example, "5000" from extractMetadata
        // is turned into 5000 with toLong() before use.
        val METADATA_KEY_DURATION = 9

        val METADATA_KEY_NUM_TRACKS = 10

        val METADATA_KEY_WRITER = 11

        val METADATA_KEY_MIMETYPE = 12

        val METADATA_KEY_ALBUMARTIST = 13

        val METADATA_KEY_DISC_NUMBER = 14

        val METADATA_KEY_COMPILATION = 15

        val METADATA_KEY_HAS_AUDIO = 16

        val METADATA_KEY_HAS_VIDEO = 17

        // Width and height are the stored dimensions. Read METADATA_KEY_VIDEO_ROTATION as well
        // before deciding the displayed orientation.
        val METADATA_KEY_VIDEO_WIDTH = 18

        val METADATA_KEY_VIDEO_HEIGHT = 19

        val METADATA_KEY_BITRATE = 20

        val METADATA_KEY_TIMED_TEXT_LANGUAGES = 21

        val METADATA_KEY_IS_DRM = 22

        val METADATA_KEY_LOCATION = 23

        val METADATA_KEY_VIDEO_ROTATION = 24

        val METADATA_KEY_CAPTURE_FRAMERATE = 25
    }
}
