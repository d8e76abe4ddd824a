/*
 * Picks the sprite product that matches a URL's file type.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import com.jalvetec.framework.utils.ImageUtils

class SpriteFactory {
    companion object {
        fun createSprite(url: String): AbstractSprite {
            val lowerUrl = url.toLowerCase()
            return when{
                // Checks run in order: JSON first, then ImageUtils.isImage on the original URL, so
                // any URL it accepts never reaches the later suffix checks.
                lowerUrl.endsWith("json") -> LottieSpriteProduct()
                ImageUtils.isImage(url) ->ImageSpriteProduct()
                lowerUrl.endsWith("gif") -> GifSpriteProduct()
                lowerUrl.endsWith("svg") -> SvgSpriteProduct()
                lowerUrl.endsWith("mp4") -> VideoSpriteProduct()
                else -> {
                    throw Error("不支持的文件类型")
                }
            }
        }
    }
}
