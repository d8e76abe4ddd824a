/*
 * Serializable video record with an id, a url, an optional thumbnail url, during, and mIsChoose
 * defaulting to false.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class VideoMaterial(val id: String, val url: String, val thumbnailUrl: String?, val during: Float, var mIsChoose: Boolean = false): Serializable {
}
