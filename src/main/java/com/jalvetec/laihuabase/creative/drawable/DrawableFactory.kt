/*
 * Maps each sprite subtype to its drawable and creates a new one on every call. SVG sprites split
 * on whether they carry a usable bitmap.
 */
package com.jalvetec.laihuabase.creative.drawable

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite

object DrawableFactory {

    /**
     * Type checks run top to bottom and the first match wins. A sprite of any other type throws
     * IllegalStateException naming its type.
     */
    fun create(sprite: Sprite): BaseDrawable = when (sprite) {
        is TextSprite -> TextDrawable(sprite)
        is ImageSprite -> ImageDrawable(sprite)
        is GifSprite -> GifDrawable(sprite)
        is VideoSprite -> VideoDrawable(sprite)
        is LottieSprite -> CreativeLottieDrawable(sprite)
        is PhotoFrameSprite -> SvgPhotoFrameDrawable(sprite)
        // 带图片内容的svg用图片遮罩绘制，否则按路径绘制
        is SvgSprite -> if (ImageUtils.isValidateBitmap(sprite.localData.svgBitmap)) SvgImageDrawable(sprite) else SvgDrawable(sprite)
        else -> throw IllegalStateException("Unsupported sprite type ${sprite.type}")
    }
}
