/*
 * Draws a sprite's vector paths either whole or, during a write-type enter effect, as a stroke
 * traced up to the current progress. The constructor registers only the stroked paths with the
 * inherited path state and sums their lengths. draw then either paints every non-transparent path
 * with its stroke and fill, or turns progress into a length, passes it to setLength and draws the
 * traced strokes.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.DrawFilter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

class SvgDrawable(sprite: Sprite) : PathDrawable(sprite) {

    /**
     * Sum of stroked path lengths only, so progress maps onto stroke length: paths of 30 and 70
     * give 100, and progress 0.4 gives 40.
     */
    private var allPathLength = 0f

    init {
        initPath()
    }

    private fun initPath(){
        sprite.localData.paths.forEach { path ->
            if(path.strokePaint != null){
                addPath(path)
                allPathLength += path.length
            }
        }
    }

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        canvas.drawFilter = DrawFilter()
        // The trace runs only for a write-type effect whose progress has not reached 1; at 1 the
        // full content, fills included, is drawn.
        val needEnterAni =  sprite.enterEffect != null
                && sprite.enterEffect?.type == ValueOf.ElementsAniType.write
                && progress != 1f
        if(!needEnterAni){
            drawContent(canvas)
            return
        }
        // Write-in animation: only draw the stroked paths up to the current progress length
        val allPathLength = allPathLength
        mPathLength = allPathLength * progress
        setLength(mPathLength)
        drawPath(canvas)
    }

    fun drawContent(canvas: Canvas){
        sprite.localData.paths.forEach { path ->
            if(path.isTransparent) return@forEach
            if(path.strokePaint != null){
                canvas.drawPath(path.path, path.strokePaint)
            }
            if(path.fillPaint != null){
                canvas.drawPath(path.path, path.fillPaint)
            }
        }
    }

    @SuppressLint("WrongConstant")
    fun drawPath(c: Canvas) {
        c.save()
        if (index > -1 && index < mPaths.size) {
            // Paths before index are drawn whole, in reverse order; with index 0 this loop draws
            // nothing.
            for (i in index - 1 downTo 0) {
                val path = mPaths[i]
                if (path.strokePaint != null) {
                    c.drawPath(path.path, path.strokePaint)
                }
            }
            // The partial path mPath is drawn with the stroke paint of the path at index.
            if (mPaths[index % mPaths.size].strokePaint != null) {
                c.drawPath(mPath, mPaths[index % mPaths.size].strokePaint!!)
            }
        }
        c.restore()
    }
}
