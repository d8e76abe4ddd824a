/*
 * An image element of a scene that keeps its url, layering order, timing and transition effects,
 * and counts as ready once the file cached for its url exists on disk.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

data class ImageSprite(
    var url: String,
    override val resourceId: String,//id
    override var zIndex: Int,//层叠顺序
    override val category: String?,
    override val fileType: Int,
    override var isLocal: Boolean = false,
    override var outward: Outward,//Outward 外置参数
    override var startTime: Float = 0.0f,//进入场景后，精灵第一次出现的时刻，创造视频后精灵图的出现时间
    override var enterEffect: TransformEffect? = null,//入场过渡动画
    override val stayEffect: TransformEffect,//常驻动画
    override var exitEffect: TransformEffect? = null,//退场过渡动画
    override var localData: SpriteLocalData = SpriteLocalData(),
) : Sprite() {
    override var type: String = ValueOf.ElementsType.image
    /**
     * Passes index as zIndex and fixes category to an empty string, startTime to 0 and both enter
     * and exit effects to null.
     */
    constructor(
        url: String,
        resourcesId: String,
        fileType: Int,
        isLocal: Boolean,
        outward: Outward,
        index: Int,
        stayEffect: TransformEffect,
        localData: SpriteLocalData
    ) : this(url, resourcesId, index, "", fileType, isLocal, outward, 0f, null, stayEffect, null, localData)

    /**
     * Checks only that the cached file exists and loads nothing into localData, so an unreadable
     * file still returns true.
     */
    override fun createContent(): Boolean {
        val filePath = CacheMgr.getFileLocalFilePath(url)
        return FileTools.exists(filePath)
    }
}
