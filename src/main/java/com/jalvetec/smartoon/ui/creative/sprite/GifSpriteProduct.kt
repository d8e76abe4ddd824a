/*
 * Builds a GifSprite from a cached GIF, reading its size with Movie and placing it unscaled in the
 * centre of the template resolution.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import android.graphics.Movie
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite

class GifSpriteProduct : AbstractSprite {

    override fun createSprite(url: String, fileType: Int, resourceId: String,
                              materialType: Int, isLocal: Boolean, resolution: Resolution
    ): Sprite {
        val movie = Movie.decodeFile(CacheMgr.getFileLocalFilePath(url))
        // The ratio lambda always returns 1.2, which makeSprite treats as no scaling; placement
        // uses the template model's resolution rather than the resolution argument.
        return makeSprite(movie.width(),movie.height(),SceneEntitySetMgr.mTemplateModel.resolution,
            calculateRatio = { _, _, res ->
                res.height
                1.2f
            }
        ) { outward, effect, spriteLocalData, index ->
            GifSprite(url, resourceId, fileType, index, isLocal, outward, effect, spriteLocalData)
        }
    }
}
