/*
 * Creates a video sprite. The cached file's dimensions size it through makeSprite with the same
 * two-fifths-height scale rule, and the builder wraps the result in a VideoSprite tagged with the
 * VIDEO file type.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.utils.videoDimension

class VideoSpriteProduct: AbstractSprite {

    override fun createSprite(
        url: String,
        fileType: Int,
        resourceId: String,
        materialType: Int,
        isLocal: Boolean,
        resolution: Resolution
    ): Sprite {
        // size is a pair whose first value is used as the width and whose second value is used as
        // the height.
        val size = CacheMgr.getFileLocalFilePath(url).videoDimension()
        return makeSprite(size.first, size.second, SceneEntitySetMgr.mTemplateModel.resolution, { _, spriteHeight, resolution ->
            resolution.height * 2.0f / 5.0f / spriteHeight
        }) { outWard, stayEffect, spriteLocalData, index ->
            VideoSprite(
                url, resourceId,
                ValueOf.ElementFileType.VIDEO.type, true,
                outWard, index,
                stayEffect, spriteLocalData
            )
        }
    }


}
