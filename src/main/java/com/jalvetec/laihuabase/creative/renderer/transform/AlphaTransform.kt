/*
 * Sets alpha from progress for fade-in and fade-out, keeping the sprite's own matrix unchanged.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType
import com.jalvetec.laihuabase.model.Sprite

class AlphaTransform(sprite: Sprite, animType: String)
    : Transform(sprite,animType) {
    private val FadeTransformType = arrayOf(ElementsAniType.fadeIn,ElementsAniType.fadeOut)
    private val factor = 1.5f

    init {
        // Any other type throws IllegalArgumentException.
        require(animType in FadeTransformType) { "Unknown type $animType" }
        tempMatrix.set(sprite.localData.matrix)
    }

    override fun transform(progress: Float) {
        if (animType == ElementsAniType.fadeIn) {
            alpha = (getAccelerateInterpolator(progress) * 255).toInt()
        } else if (animType == ElementsAniType.fadeOut) {
            alpha = ((1 - getAccelerateInterpolator(progress)) * 255).toInt()
        }
    }

    /**
     * Raises input to the power 2*factor = 3, so at progress 0.5 fadeIn gives 31 and fadeOut 223
     * after truncation.
     */
    private fun getAccelerateInterpolator(input: Float): Float {
        return Math.pow(input.toDouble(), (2 * factor).toDouble()).toFloat()
    }
}
