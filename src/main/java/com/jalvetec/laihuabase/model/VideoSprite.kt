/*
 * Models a video element as a Sprite subtype, holding its url, layer order, start time, effects
 * and appearance. createContent counts the element as ready only when the url's cached local copy
 * exists. The secondary constructor fills the fields it leaves out with defaults.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * @Describe Video信息
 */
data class VideoSprite(
        val url: String,
        override val fileType: Int,
        override val resourceId: String,
        override var zIndex: Int,
        override val category: String?,
        override var outward: Outward,
        override var startTime: Float,
        override var isLocal: Boolean = false,
        override var enterEffect: TransformEffect?,
        override val stayEffect: TransformEffect,
        override var exitEffect: TransformEffect?,
        @Transient override var localData: SpriteLocalData
) : Sprite() {


    /**
     * Set in the body, so it is the same for every instance and is left out of the data class
     * equals, hashCode and copy.
     */
    override var type: String = ValueOf.ElementsType.video


    override fun createContent(): Boolean {
        // CacheMgr maps the remote url to a cache path, and the result is false until that file
        // exists on disk.
        val localFilePath = CacheMgr.getFileLocalFilePath(url)
        return FileTools.exists(localFilePath)
    }

    /**
     * Shorter form that sets category to "", startTime to 0 and both enter and exit effects to
     * null; it takes resourcesId before fileType.
     */
    constructor(url: String, resourcesId: String, fileType: Int, isLocal: Boolean, outward: Outward, index: Int, stayEffect: TransformEffect, localData: SpriteLocalData) : this(url, fileType, resourcesId, index, "", outward, 0.0f, isLocal, null, stayEffect, null, localData)

}
