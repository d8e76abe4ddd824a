/*
 * Describes a GIF element of the playback list by its url and the sprite fields it overrides. Its
 * content check builds nothing: it maps the url to a local cache path through CacheMgr and reports
 * whether that file exists, so it succeeds only once the GIF is cached.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf

data class GifSprite(
        var url: String,
        override val resourceId: String,//本地动画、占位元素填充动画、占位元素填充图片，使用resourceId作为theme标识符
        override var zIndex: Int,//在播放列表中的排序
        override val category: String?,
        override val fileType: Int,//只对服务器素材有效 0是免费素材 4 表示矢量图(是图片类型ZPic) 1表示矢量图动态素材(是动画类型Animate) 2为本地占位图片，可能是占位GIF占位，也可能是占位SPRITER 3为占位ZPIC
        override var isLocal: Boolean = false,//是否是缓存文件
        override var outward: Outward,//对外矩阵数据
        override var startTime: Float = 0f,
        override var enterEffect: TransformEffect? = null,//进入类型 目前default(直接切换) fadein(淡入淡出)
        override val stayEffect:  TransformEffect,//停止时展现类型; loop_forward_1s loop_backward_1s
        override var exitEffect: TransformEffect? = null,//退出类型; fadeout
        override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {
    /**
     * Fixed to the GIF tag whatever fileType says.
     */
    override var type: String = ValueOf.ElementsType.GIF
    /**
     * Takes the list position as index for zIndex, sets category to an empty string and leaves
     * startTime and the enter and exit effects at their defaults.
     */
    constructor(
            url: String,
            resourceId: String,
            fileType: Int,
            index: Int,
            isLocal: Boolean,
            outward: Outward,
            stayEffect: TransformEffect,
            localData: SpriteLocalData) : this(url,
            resourceId,
            zIndex = index,
            category = "",
            fileType = fileType,
            isLocal = isLocal,
            outward = outward,
            stayEffect = stayEffect,
            localData = localData)

    /**
     * Returns false whenever the cached file for url is absent; nothing is fetched or decoded
     * here.
     */
    override fun createContent(): Boolean {
        //取url对应的本地缓存路径，判断缓存文件是否存在
        val localPath = CacheMgr.getFileLocalFilePath(url)
        return FileTools.exists(localPath)
    }
}
