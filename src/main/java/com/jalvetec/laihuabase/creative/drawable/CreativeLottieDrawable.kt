/*
 * Keeps one LottieDrawable bound to the sprite's composition. On each draw it scales the canvas
 * from the composition bounds to the viewbox, then applies alpha and progress.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import com.airbnb.lottie.LottieDrawable
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.LottieSprite

/**
 * Draws the sprite's Lottie composition at the frame given by progress, scaled to fit its viewbox.
 */
class CreativeLottieDrawable(sprite: LottieSprite) : BaseDrawable(sprite) {

    /**
     * The composition is assigned only once, here, so the drawable uses whatever composition the
     * sprite held at construction.
     */
    private val lottieDrawable = LottieDrawable().apply {
        composition = sprite.localData.lottieComposition
    }

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        val bounds = sprite.localData.lottieComposition.bounds
        // Empty bounds would mean dividing by a zero width or height below, so nothing is drawn.
        if (bounds.isEmpty) return
        val viewBox = sprite.localData.viewbox
        // save and restore keep the scale from leaking into whatever the caller draws next.
        canvas.save()
        // The two axes scale separately: bounds of 200x100 drawn into a 400x300 viewbox give
        // scale(2, 3), so the animation is stretched to fill the box.
        canvas.scale(viewBox.width() / bounds.width(), viewBox.height() / bounds.height())
        lottieDrawable.alpha = alpha
        lottieDrawable.progress = progress
        lottieDrawable.draw(canvas)
        canvas.restore()
    }
}
