/*
 * Parses a cached Lottie JSON file into a composition, sizes the sprite from the composition
 * bounds and hands the parsed composition to the resulting LottieSprite.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import com.airbnb.lottie.LottieCompositionFactory
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import java.io.File
import java.io.FileInputStream
import kotlin.math.max

class LottieSpriteProduct : AbstractSprite {

    override fun createSprite(url: String, fileType: Int, resourceId: String,
                              materialType: Int, isLocal: Boolean, resolution: Resolution
    ): Sprite {
        val fileLocalFilePath = CacheMgr.getFileLocalFilePath(url)
        val file = File(fileLocalFilePath)
        // Parsing runs synchronously on the calling thread with no cache key; the result's value
        // is forced with !!, so a failed parse throws here.
        val result = LottieCompositionFactory.fromJsonInputStreamSync(FileInputStream(file), null)
        val lottieComposition = result.value!!
        val bounds = lottieComposition.bounds
        // The ratio is half the template's longer side over the content's longer side: 720×1280
        // with bounds 1000×800 gives 1280/2/1000 = 0.64, so 640×512.
        return makeSprite(bounds.width(),bounds.height(),SceneEntitySetMgr.mTemplateModel.resolution,
            calculateRatio = { _, _, res ->
                val ratio = (max(res.width, res.height) * 1.0 / 2f / max(bounds.width(), bounds.height())).toFloat()
                ratio
            }
        ) { outward, effect, spriteLocalData, index ->
            spriteLocalData.lottieComposition = lottieComposition
            LottieSprite(url, resourceId, fileType, outward, index, effect, spriteLocalData)
        }
    }
}
