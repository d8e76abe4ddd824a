/*
 * Builds an ImageSprite from a cached image, shrunk to at most two fifths of the template height
 * and centred in it.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import android.graphics.BitmapFactory
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite

class ImageSpriteProduct : AbstractSprite {

    override fun createSprite(url: String, fileType: Int, resourceId: String,
                              materialType: Int, isLocal: Boolean, resolution: Resolution
    ): Sprite {
        val mFilePath = CacheMgr.getFileLocalFilePath(url)
        val options = BitmapFactory.Options()
        // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(mFilePath, options)
        // For a 1280-high template, a 1000-pixel-high image gets a ratio of 0.512 and shrinks; a
        // 400-pixel-high one gets 1.28 and keeps its size.
        return makeSprite(options.outWidth,options.outHeight,SceneEntitySetMgr.mTemplateModel.resolution,
            calculateRatio = { _, srcHeight, res ->
                res.height * 2f / 5 / srcHeight
            }
        ) { outward, effect, spriteLocalData, index ->
            ImageSprite(
                url, resourceId, fileType, isLocal, outward, index, effect,
                spriteLocalData
            )
        }
    }
}
