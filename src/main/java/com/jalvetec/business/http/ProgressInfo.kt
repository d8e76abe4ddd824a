package com.jalvetec.business.http

/**
 * Holds the bytes read so far and the total, as emitted by download.
 */
data class ProgressInfo(val readBytes: Long,  val total: Long)
