/*
 * Checks four transform kinds at chosen progress values: AlphaTransform's alpha, ZoomTransform's
 * scale, MatrixTransform's slide across a 720x1280 scene, and ClipTransform's clip rectangle. Each
 * check calls transform(progress) and then reads the result. boundsAt maps the sprite's viewbox
 * through tempMatrix, and alphaAt reads alpha. Every transform gets a fresh sprite, so no state
 * carries over between them.
 */
package com.jalvetec.laihuabase.creative

import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType
import com.jalvetec.laihuabase.creative.renderer.transform.AlphaTransform
import com.jalvetec.laihuabase.creative.renderer.transform.ClipTransform
import com.jalvetec.laihuabase.creative.renderer.transform.MatrixTransform
import com.jalvetec.laihuabase.creative.renderer.transform.Transform
import com.jalvetec.laihuabase.creative.renderer.transform.ZoomTransform
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.TransformEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformTest {

    /** A 200x100 sprite placed at (300, 400) on a 720x1280 scene. */
    private fun sprite() = ImageSprite("u", "r", 1, "", 0, false, Outward(300f, 400f, 200f, 100f, 0f, 100, false), 0f,
        null, TransformEffect(ElementsAniType.none, 1f), null).apply { setup() }

    private fun Transform.boundsAt(progress: Float): RectF {
        transform(progress)
        // The mapped viewbox is the sprite's rectangle on the scene, (300,400) to (500,500) at
        // full size with no movement.
        return RectF().also { tempMatrix.mapRect(it, sprite.localData.viewbox) }
    }

    private fun Transform.alphaAt(progress: Float): Int {
        transform(progress)
        return alpha
    }

    /**
     * Reads the horizontal scale entry from the matrix's nine values.
     */
    private fun scaleOf(m: Matrix) = FloatArray(9).also { m.getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun fadesAccelerate() {
        val fadeIn = AlphaTransform(sprite(), ElementsAniType.fadeIn)
        // Fade in gives 255 × 0.5³ ≈ 31.9 half way, truncated to 31, so the change starts slow and
        // speeds up. Fade out gives 255 × (1 − 0.5³) ≈ 223 at the same point.
        assertEquals(listOf(0, 31, 255), listOf(0f, 0.5f, 1f).map { fadeIn.alphaAt(it) })
        val fadeOut = AlphaTransform(sprite(), ElementsAniType.fadeOut)
        assertEquals(listOf(255, 223, 0), listOf(0f, 0.5f, 1f).map { fadeOut.alphaAt(it) })
    }

    @Test
    fun zoomOvershootsInAndAnticipatesOut() {
        val zoomIn = ZoomTransform(sprite(), ElementsAniType.zoomIn)
        val sizes = listOf(0f, 0.8f, 1f).map { zoomIn.boundsAt(it) }
        assertEquals(0f, sizes[0].width(), 0.01f)
        // 211.2 wide at 0.8 is a scale of 1.056, past full size, before it settles at exactly 200
        // wide at 1.
        assertEquals(211.2f, sizes[1].width(), 0.1f)
        assertEquals(RectF(300f, 400f, 500f, 500f), sizes[2])
        // scaled about the sprite's centre
        assertEquals(400f, sizes[1].centerX(), 0.01f)
        val zoomOut = ZoomTransform(sprite(), ElementsAniType.zoomOut)
        zoomOut.transform(0.3f)
        // At 0.3 the zoom-out scale first rises to about 1.099, and it falls to 0 by the end.
        assertEquals(1.099f, scaleOf(zoomOut.tempMatrix), 0.001f)
        zoomOut.transform(1f)
        assertEquals(0f, scaleOf(zoomOut.tempMatrix), 0.001f)
    }

    @Test
    fun slidesMoveJustOffTheScene() {
        val leftIn = MatrixTransform(sprite(), ElementsAniType.leftIn, 720, 1280)
        // Left-in starts one width off-scene, with its right edge at 0, and moves 500 px to x=300,
        // so half way is x=50.
        assertEquals(RectF(-200f, 400f, 0f, 500f), leftIn.boundsAt(0f))
        assertEquals(RectF(50f, 400f, 250f, 500f), leftIn.boundsAt(0.5f))
        assertEquals(RectF(300f, 400f, 500f, 500f), leftIn.boundsAt(1f))
        val rightOut = MatrixTransform(sprite(), ElementsAniType.rightOut, 720, 1280)
        assertEquals(RectF(300f, 400f, 500f, 500f), rightOut.boundsAt(0f))
        // Right-out ends with its left edge at the scene width, 720.
        assertEquals(RectF(720f, 400f, 920f, 500f), rightOut.boundsAt(1f))
        val bottomIn = MatrixTransform(sprite(), ElementsAniType.bottomIn, 720, 1280)
        // Bottom-in starts with its top edge at the scene height, 1280.
        assertEquals(RectF(300f, 1280f, 500f, 1380f), bottomIn.boundsAt(0f))
        val upOut = MatrixTransform(sprite(), ElementsAniType.upOut, 720, 1280)
        assertTrue(upOut.boundsAt(1f).bottom <= 0f)
    }

    @Test
    fun clipsGrowAndShrinkFromAnEdge() {
        val clipIn = ClipTransform(sprite(), ElementsAniType.leftIn)
        clipIn.transform(0.5f)
        // Clip rectangles use the sprite's own coordinates. Half way through left-in shows the
        // left 100 of 200 px.
        assertEquals(RectF(0f, 0f, 100f, 100f), clipIn.clipRect)
        val clipOut = ClipTransform(sprite(), ElementsAniType.bottomOut)
        clipOut.transform(0.25f)
        // A quarter of the way through bottom-out hides the bottom 25 of 100 px.
        assertEquals(RectF(0f, 0f, 200f, 75f), clipOut.clipRect)
    }
}
