/*
 * Builds optional hand renderers for a sprite's enter and exit effects, returned as a pair in that
 * order; null means no hand is drawn.
 */
package com.jalvetec.laihuabase.creative.renderer

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect

object GestureRendererFactory {

    fun createGestureRenderer(sprite: Sprite): Pair<IGestureRenderer?, IGestureRenderer?> {

        fun createRenderer(effect: TransformEffect?): IGestureRenderer? {
            val hand = effect?.hand
            // Text sprites with a write effect get TextGestureRender with fixed offsets before any
            // hand is checked. Other effects need a type other than none and a hand.
            return when {
                //文字书写
                sprite is TextSprite && effect?.type == ValueOf.ElementsAniType.write -> TextGestureRender(31f, 82f)
                effect != null && effect.type != ValueOf.ElementsAniType.none && hand != null -> {
                    val handLocalPath = CacheMgr.getFileLocalFilePath(hand.url)
                    // If no bitmap comes back for the cached path, the result is null.
                    LhBitmapManager.getBitmap(handLocalPath)?.let { GestureRenderer(it, hand.anchorPointX, hand.anchorPointY) }
                }
                else -> {
                    null
                }
            }
        }

        return Pair(createRenderer(sprite.enterEffect), createRenderer(sprite.exitEffect))
    }
}
