/*
 * Immutable upload record in which only url must be passed; every other property defaults to null
 * or zero.
 */
package com.jalvetec.business.data

data class UploadCloudData(
    val url: String?,
    val duration:Long = 0,
    val direction: Int? = null,
    val name: String? = null,
    val musicType: Int? = null,
    val coverUrl: String? = null,
    val author: String? = null,
    val width: Int = 0,
    val height: Int = 0
)
