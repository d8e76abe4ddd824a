/*
 * Slides a sprite in or out of the scene by working out, from the sprite's bounds in scene
 * coordinates, how far it must travel to clear the named edge, and handing that distance with
 * progress to transformMatrix to apply to tempMatrix.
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
import com.jalvetec.laihuabase.creative.renderer.transformMatrix
import com.jalvetec.laihuabase.model.Sprite

class MatrixTransform(sprite: Sprite, type: String, val secneWidth:Int, val secneHeight:Int)
    : Transform(sprite,type) {
    private val bounds = RectF()
    private val originMatrix =  sprite.localData.matrix
    private val viewBox =  sprite.localData.viewbox
    private val commonTransformType = arrayOf(leftIn, upIn, rightIn, bottomIn, leftOut, upOut, rightOut, bottomOut)
    init {
        require(type in commonTransformType) { "Unknown type $type" }
        // bounds is the viewbox mapped through the sprite matrix, computed once at construction.
        originMatrix.mapRect(bounds, viewBox)
    }

    override fun transform(progress: Float) {
        // Restarting from the sprite matrix on each call keeps offsets from adding up across
        // frames.
        tempMatrix.set(originMatrix)
        var x : Int = 0
        var y : Int = 0
        // E.g. with bounds 300..500 across in a 1080-wide scene, left types get x 500 and right
        // types 780; vertical types leave x at 0 and horizontal ones leave y at 0.
        if (animType == leftOut || animType == leftIn) {
            x =  Math.round(bounds.right)
            y =  0
        } else if (animType == upOut || animType == upIn) {
            y =  Math.round(bounds.bottom)
        } else if (animType == rightOut || animType == rightIn) {
            x =  Math.round(secneWidth - bounds.left)
            y =  0
        } else if (animType == bottomOut || animType == bottomIn) {
            y =  Math.round(secneHeight - bounds.top)
        }

        transformMatrix(progress, x, y, animType, tempMatrix)
    }
}
