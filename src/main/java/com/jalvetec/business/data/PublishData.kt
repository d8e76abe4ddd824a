package com.jalvetec.business.data

/**
 * The id the server gives a published video.
 */
data class PublishData(val id: String)
