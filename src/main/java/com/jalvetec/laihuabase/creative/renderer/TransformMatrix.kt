/*
 * Element and scene slide effects. Each adds a translation to the given matrix with postTranslate,
 * so the shift applies after whatever the matrix already holds.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Matrix
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType

/**
 * Moves an element by the given distance towards the side its effect names: an enter effect
 * starts the full distance away (progress 0) and ends in place (1); an exit effect the reverse.
 */
fun transformMatrix(progress: Float, x: Int, y: Int, animType: String, matrix: Matrix) {
    // Enter types reverse progress so the offset shrinks to zero. For example, leftIn with x 400
    // at progress 0.25 gives p 0.75 and a shift of -300; leftOut at the same progress shifts -100.
    val p = when (animType) {
        ElementsAniType.leftIn, ElementsAniType.upIn, ElementsAniType.rightIn, ElementsAniType.bottomIn -> 1 - progress
        else -> progress
    }
    // Animation types not listed here leave the matrix unchanged.
    when (animType) {
        ElementsAniType.leftIn, ElementsAniType.leftOut -> matrix.postTranslate(-x * p, 0f)
        ElementsAniType.rightIn, ElementsAniType.rightOut -> matrix.postTranslate(x * p, 0f)
        ElementsAniType.upIn, ElementsAniType.upOut -> matrix.postTranslate(0f, -y * p)
        ElementsAniType.bottomIn, ElementsAniType.bottomOut -> matrix.postTranslate(0f, y * p)
    }
}

/**
 * Scene transitions: the incoming scene slides in from the side the type names, over the whole
 * transition progress 0..1.
 */
fun transformEnterMatrix(progress: Float, width: Int, height: Int, enterType: String, matrix: Matrix) {
    // Every enter type counts down from the full width or height to zero.
    val p = 1 - progress
    when (enterType) {
        ElementsAniType.leftIn -> matrix.postTranslate(-width * p, 0f)
        ElementsAniType.rightIn -> matrix.postTranslate(width * p, 0f)
        ElementsAniType.upIn -> matrix.postTranslate(0f, -height * p)
        ElementsAniType.bottomIn -> matrix.postTranslate(0f, height * p)
    }
}

/**
 * The outgoing scene is pushed out on the opposite side by the incoming one.
 */
fun transformExitMatrix(progress: Float, width: Int, height: Int, enterType: String, matrix: Matrix) {
    // The offset grows with progress. With leftIn at 0.5 and width 1080, the old scene moves +540
    // while the new one sits at -540, so the two move together.
    when (enterType) {
        ElementsAniType.leftIn -> matrix.postTranslate(width * progress, 0f)
        ElementsAniType.rightIn -> matrix.postTranslate(-width * progress, 0f)
        ElementsAniType.upIn -> matrix.postTranslate(0f, height * progress)
        ElementsAniType.bottomIn -> matrix.postTranslate(0f, -height * progress)
    }
}
