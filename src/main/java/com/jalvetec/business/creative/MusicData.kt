package com.jalvetec.business.creative

/**
 * isSelect and album are mutable so list items can change selection and artwork after creation.
 */
data class MusicData(val id: String?, val title: String, val singerName: String?, val path: String,
                     val duration: Long, var isSelect: Boolean = false, var album: String? = null)
