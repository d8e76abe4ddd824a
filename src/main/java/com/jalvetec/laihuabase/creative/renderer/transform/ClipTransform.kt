/*
 * Reveals or hides a sprite by giving clipRect a rectangle anchored at (0,0) with the viewbox's
 * width and height, while the sprite keeps its own matrix at full alpha. As progress goes from 0
 * to 1, In types uncover the sprite starting from the named side and Out types remove it starting
 * from that side.
 */
package com.jalvetec.laihuabase.creative.renderer.transform

import android.graphics.RectF

import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.bottomIn
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.bottomOut
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.leftIn
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.leftOut
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.rightIn
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.rightOut
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.upIn
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType.Companion.upOut
import com.jalvetec.laihuabase.model.Sprite

class ClipTransform(sprite: Sprite, animType: String) : Transform(sprite, animType) {
    private val commonTransformType = arrayOf(leftIn, upIn, rightIn, bottomIn, leftOut, upOut, rightOut, bottomOut)
    /**
     * Read once on first use, so later viewbox changes are not seen.
     */
    val width: Float by lazy { sprite.localData.viewbox.width() }


    val height: Float by lazy { sprite.localData.viewbox.height() }

    init {
        // Types outside the eight slide directions throw.
        require(animType in commonTransformType) { "Unknown type $animType" }
        tempMatrix.set(sprite.localData.matrix)
        alpha = 255
    }

    /**
     * A new RectF is built on each call; e.g. with width 200 at progress 0.25, rightIn keeps x
     * 150..200 and leftOut keeps x 50..200.
     */
    override fun transform(progress: Float) {
        if (animType == leftIn) {
            clipRect = RectF(0f, 0f, width * progress, height)
        } else if (animType == rightIn) {
            clipRect = RectF(width - width * progress, 0f, width, height)
        } else if (animType == upIn) {
            clipRect = RectF(0f, 0f, width, height * progress)
        } else if (animType == bottomIn) {
            clipRect = RectF(0f, height - height * progress, width, height)
        } else if (animType == leftOut) {
            clipRect = RectF(width * progress, 0f, width, height)
        } else if (animType == rightOut) {
            clipRect = RectF(0f, 0f, width - width * progress, height)
        } else if (animType == upOut) {
            clipRect = RectF(0f, height * progress, width, height)
        } else if (animType == bottomOut) {
            clipRect = RectF(0f, 0f, width, height - height * progress)
        }
    }
}
