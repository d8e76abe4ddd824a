package com.jalvetec.laihuabase.utils

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * Track kinds, by the prefix of their mime type.
 */
enum class Type(val mimePrefix: String) {
    Audio("audio/"),
    Video("video/")
}

/**
 * Duration of a track in microseconds, 0 when the format has none.
 */
fun getDuration(format: MediaFormat): Long =
    if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

/**
 * Duration in milliseconds of the first track of the given type in the file at path, 0 when it has
 * none.
 */
fun mediaDuration(path: String, type: Type): Long {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(path)
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith(type.mimePrefix) == true) {
                return getDuration(format) / 1000
            }
        }
    } finally {
        extractor.release()
    }
    return 0L
}

/**
 * Display width and height of the first video track of the file at path (turned by its rotation),
 * 0 and 0 when it has none.
 */
fun videoDimension(path: String): Pair<Int, Int> {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(path)
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith(Type.Video.mimePrefix) == true) {
                val width = format.getInteger(MediaFormat.KEY_WIDTH)
                val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
                return if (rotation % 180 == 0) Pair(width, height) else Pair(height, width)
            }
        }
    } finally {
        extractor.release()
    }
    return Pair(0, 0)
}
