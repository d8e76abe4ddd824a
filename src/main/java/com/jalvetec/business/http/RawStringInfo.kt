package com.jalvetec.business.http

/**
 * Wraps a whole response body read as text by getStringRaw.
 */
data class RawStringInfo(val data: String)
