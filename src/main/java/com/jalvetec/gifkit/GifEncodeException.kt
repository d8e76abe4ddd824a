package com.jalvetec.gifkit

/**
 * Thrown when a GIF cannot be encoded.
 */
class GifEncodeException(msg: String? = null) : Exception(msg)
