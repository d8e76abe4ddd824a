/*
 * Base for sprite drawables. DrawableFactory picks the subclass for each sprite, and draw() reads
 * the alpha, progress and scale fields that were set beforehand.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

/**
 * Draws one sprite in its own viewbox coordinates; the renderer sets progress and alpha before
 * each draw.
 */
abstract class BaseDrawable(val sprite: Sprite) {
    /** 透明度 0-255 */
    var alpha = 255
    /** 动画进度 0-1 */
    var progress = 1f
    var scale = 1f

    abstract fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas)
}
