package com.jalvetec.business.creative

/**
 * isSelect and album are mutable so list items can change selection and artwork after creation.
 */
data class MusicData(val id: String?, val title: String, val singerName: String?, val path: String,
                     val duration: Long, var isSelect: Boolean = false, var album: String? = null)

/**
 * The duration, in milliseconds, as "mm:ss" rounded to whole seconds; 125600 gives "02:06".
 */
fun MusicData.durationStr(): String {
    val seconds = Math.round(duration / 1000f)
    return String.format("%02d:%02d", seconds / 60, seconds % 60)
}
