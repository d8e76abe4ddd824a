/*
 * A serializable picture material carrying a mutable mIsChoose flag, false by default.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class PictureMaterial(val id: String, val url: String, val thumbnailUrl: String?, var mIsChoose: Boolean = false) : Serializable
