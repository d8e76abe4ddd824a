/*
 * Once the DrawBoardView has been laid out, gives it a bitmap of its own size and a canvas that
 * draws into that bitmap.
 */
package com.jalvetec.laihuabase.creative.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewTreeObserver.OnGlobalLayoutListener

internal class DrawBoardViewLayoutListener(val drawBoardView: DrawBoardView) :
    OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        drawBoardView.drawBitmap = Bitmap.createBitmap(
            drawBoardView.width,
            drawBoardView.height,
            Bitmap.Config.ARGB_8888
        )
        drawBoardView.drawCanvas = Canvas(drawBoardView.drawBitmap)
        // Unregistering here makes this run only after the first layout.
        drawBoardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

}
