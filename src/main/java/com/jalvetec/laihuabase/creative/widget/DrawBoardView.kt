/*
 * Until layout, drawBitmap and drawCanvas are uninitialized and the view shows only its base
 * drawing. After that, onDraw copies drawBitmap to the screen at the origin.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A board whose drawing goes into drawBitmap through drawCanvas; both are made at the view's size
 * once it is laid out.
 */
open class DrawBoardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * These are lateinit, so reading them before layout throws.
     */
    lateinit var drawBitmap: Bitmap
    lateinit var drawCanvas: Canvas

    init {
        viewTreeObserver.addOnGlobalLayoutListener(DrawBoardViewLayoutListener(this))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The isInitialized check lets the view draw before its bitmap exists.
        if (::drawBitmap.isInitialized) canvas.drawBitmap(drawBitmap, 0f, 0f, null)
    }
}
