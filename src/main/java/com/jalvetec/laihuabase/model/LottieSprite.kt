package com.jalvetec.laihuabase.model

import com.airbnb.lottie.LottieCompositionFactory
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import java.io.File
import java.io.FileInputStream
import java.io.IOException

data class LottieSprite(
    val url: String,
    val color: String?,
    override val fileType: Int,
    val isLoop: Boolean,
    val numberOfLoops: Int, //播放次数
    override val resourceId: String,
    override var zIndex: Int, //层叠顺序
    override var isLocal: Boolean = false,
    override val category: String?,
    override var outward: Outward,//Outward 外置参数
    override var startTime: Float,  //进入场景后，精灵第一次出现的时刻
    override var enterEffect: TransformEffect?,  //入场过渡动画
    override val stayEffect: TransformEffect, //常驻动画
    override var exitEffect: TransformEffect?,  //退场过渡动画
    @Transient
    override var localData: SpriteLocalData = SpriteLocalData(),
) : Sprite() {
    override var type: String = ValueOf.ElementsType.lottie
    /**
     * Secondary constructor sets color and category empty, isLoop false and numberOfLoops -1.
     */
    constructor(
        url: String,
        resourcesId: String,
        fileType: Int,
        outward: Outward,
        index: Int,
        stayEffect: TransformEffect,
        localData: SpriteLocalData
    ) : this(url, "", fileType, false, -1, resourcesId, index, outward = outward, category = "", stayEffect = stayEffect, localData = localData, startTime = 0f, enterEffect = null, exitEffect = null)

    /**
     * A missing cache file returns false, as does an existing file that fails to parse or read.
     */
    override fun createContent(): Boolean {
        val filePath = CacheMgr.getFileLocalFilePath(url)
        val file = FileTools.exists(filePath)
        if (!file){
            return false
        }
        try {
            val fileInputStream = FileInputStream(File(filePath))
            // Parsing runs synchronously on the calling thread; passing null as the cache key
            // keeps the result out of Lottie's composition cache.
            val composition = LottieCompositionFactory.fromJsonInputStreamSync(fileInputStream, null)
            if (composition.value != null) {
                // The parsed composition is kept in localData, which is @Transient and so is
                // dropped by serialization.
                localData.lottieComposition = composition.value!!
                return true
            }

        } catch (e: IOException) {
            // unreadable cache file: drop it
            FileTools.delete(filePath)
            // An IOException deletes the cached file before logging, so a later call sees it as
            // missing.
            e.printStackTrace()
        }
        return false
    }
}
