/*
 * Animates a typewriter-style reveal: for each line of the text layout it draws a stroke that
 * grows as far as the characters revealed so far. It tracks the stroke's tip in pointF. It relies
 * on TextTool for the per-line time slots and the current time.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.graphics.Xfermode
import android.text.StaticLayout
import android.text.TextPaint
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.getFontCachePath
import com.jalvetec.laihuabase.utils.getTypeFace
import com.jalvetec.laihuabase.utils.matchAlign
import com.orhanobut.logger.Logger

class TextDrawable : BaseDrawable, SpriteRenderer.HandDraw {

    private val textSprite: TextSprite = sprite as TextSprite

    private var staticLayout: StaticLayout? = null
        get() {
            return field
        }

    private var typeFace: Typeface? = null
    private var curTypeFace: String? = null
    private var textTool: TextTool? = null
    private var mMaskXfermode: Xfermode? = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

    private var maskPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = mMaskXfermode
    }

    //textSprite中文字的尺寸，校验是否发生了变化，变化则重新生成StaticLayout
    private var textWidth = 0f
    private var textHeight = 0f
    private val textPaint: TextPaint by lazy {
        TextPaint().apply {
            color = parseColor(textSprite.font.color)
            flags = TextPaint.ANTI_ALIAS_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG
            textSize = textSprite.font.fontSize
        }
    }

    constructor(textSprite: TextSprite) : super(textSprite) {
        updateInfo()
        this.curTypeFace = ""
    }


    /**
     * Syncs textPaint with the sprite's font and rebuilds staticLayout when the size, color,
     * matrix-scaled viewbox, alignment, text or typeface has changed. For example, a viewbox 200
     * wide under scaleX 1.5 gives textWidth 300, and the layout wraps at 300 px. A zero-sized
     * viewbox on the first call leaves staticLayout null.
     */
    private fun checkTextDimension() {
        val scaleX = MatrixUtils.getScaleX(textSprite.localData.matrix)
        val scaleY = MatrixUtils.getScaleY(textSprite.localData.matrix)
        var textChanged = false
        if (textPaint.textSize != textSprite.font.fontSize) {
            textPaint.textSize = textSprite.font.fontSize
            textChanged = true
        }
        if (textPaint.color != parseColor(textSprite.font.color)) {
            textPaint.color = parseColor(textSprite.font.color)
            textChanged = true
        }
        val curWidth = textSprite.localData.viewbox.width() * scaleX
        val curHeight = textSprite.localData.viewbox.height() * scaleY
        // Both fields start at 0, so the first call with a non-empty scaled viewbox always
        // rebuilds.
        if (textWidth != curWidth || textHeight != curHeight) {
            textWidth = curWidth
            textHeight = curHeight
            if (textSprite.text.isNullOrEmpty()) {
                textChanged = true
            } else {
                // Writes the normalized text back into the sprite, so the layout, the
                // alignment/text comparison below and TextPrintTool's substring all index the same
                // string. This only happens when the size changes.
                textSprite.text = textSprite.text.replace("\r", "\n")
                textChanged = true
            }
        }
        // Alignment or text edited without any size change still forces a rebuild here.
        staticLayout?.let {
            if (textSprite.font.textAlign.matchAlign() != it.alignment || it.text.toString() != textSprite.text)
                textChanged = true
        }
        // Line breaks depend on glyph widths, so a changed typeface forces a rebuild.
        val oldTypeFace = textPaint.typeface
        checkTypeFace()
        if (textPaint.typeface != oldTypeFace) textChanged = true
        if (textChanged) {
            // Line spacing multiplier 1, extra spacing 0, with font padding included. The width is
            // truncated, so 300.7 lays out at 300.
            staticLayout = StaticLayout(
                textSprite.text,
                textPaint,
                textWidth.toInt(),
                textSprite.font.textAlign.matchAlign(),
                1f,
                0f,
                true
            )
        }
    }

    /**
     * Rebuilds the layout first, then creates a reveal tool from it for "type" or "write" enter
     * effects, and any other effect type clears it. If there is no layout or no enter effect, the
     * previous tool is kept. Since draw never rebuilds the layout, callers must run this after
     * changing the sprite.
     */
    fun updateInfo() {
        checkTextDimension()
        staticLayout?.let {
            textSprite.enterEffect?.let { transformEffect ->
                textTool = when (transformEffect.type) {
                    ValueOf.ElementsAniType.type -> {
                        TextPrintTool(it, textSprite.font, textSprite.text)
                    }
                    ValueOf.ElementsAniType.write -> {
                        TextPathTool(it)
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * Total reveal time from the tool, 100 per character on non-empty lines, so 12 such characters
     * give 1200. It is 0 with no tool.
     */
    val duration get() = textTool?.totalTime ?: 0

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        Logger.d("text progress = $progress")
        var curWidth = textSprite.localData.viewbox.width()
        var curHeight = textSprite.localData.viewbox.height()
        val layout = this.staticLayout
        val scaleX = MatrixUtils.getScaleX(textSprite.localData.matrix)
        val scaleY = MatrixUtils.getScaleY(textSprite.localData.matrix)
        layout?.let {
            // The outer layer holds the full text. The inner layer is composited with DST_IN on
            // restore, so only text pixels under the tool's strokes survive. Restoring inner then
            // outer, in that order, is what applies the mask. Once progress reaches 1, or for any
            // other render type, the text is drawn plainly.
            if (renderType == SpriteRenderer.RenderType.Enter && progress != 1f) {
                val layerId = canvas.saveLayer(0f, 0f, curWidth, curHeight, null)
                drawText(canvas, it)
                val maskLayerId = canvas.saveLayer(0f, 0f, curWidth, curHeight, maskPaint)
                canvas.drawColor(Color.TRANSPARENT)
                textTool?.let { tool ->
                    tool.progress = progress
                    tool.scaleX = scaleX
                    tool.scaleY = scaleY
                    tool.draw(canvas)
                }
                canvas.restoreToCount(maskLayerId)
                canvas.restoreToCount(layerId)
            } else {
                drawText(canvas, it)
            }
        }


    }

    private fun drawText(canvas: Canvas, staticLayout: StaticLayout) {
        val curWidth = textSprite.localData.viewbox.width()
        val curHeight = textSprite.localData.viewbox.height()
        val scaleX = MatrixUtils.getScaleX(textSprite.localData.matrix)
        val scaleY = MatrixUtils.getScaleY(textSprite.localData.matrix)

        canvas.save()
        canvas.clipRect(0f, 0f, curWidth, curHeight)
        // The layout was built at matrix-scaled size, so shrinking by 1/scale maps it back onto
        // the viewbox: 300 px under scaleX 1.5 spans 200 units.
        canvas.scale(1f / scaleX, 1f / scaleY)
        // Reapplied on every draw, because assigning the parsed color in checkTextDimension also
        // resets alpha.
        textPaint.alpha = alpha
        staticLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Loads the typeface from the font cache only when the sprite's font name differs from
     * curTypeFace. An invalid name falls back to the default typeface.
     */
    private fun checkTypeFace() {
        if (textSprite.font.fontTypeFace.isValid()) {
            if (curTypeFace != textSprite.font.fontTypeFace) {
                typeFace = getTypeFace(getFontCachePath(textSprite.font.fontTypeFace))
                curTypeFace = textSprite.font.fontTypeFace
            }
            // A null load result leaves the paint's previous typeface in place.
            typeFace?.let { textPaint.typeface = it }
        } else {
            textPaint.typeface = null
        }
    }

    /**
     * Moves the hand point. While the animation runs, only a TextPathTool moves it, and a
     * TextPrintTool leaves it unchanged. When finished, it is parked at the viewbox center, e.g.
     * (100, 40) for a 200 by 80 viewbox.
     */
    override fun updatePoint(point: PointF) {
        if (progress != 1f) {
            if (textTool is TextPathTool) {
                (textTool as TextPathTool).updatePoint(point)
            }
        } else {
            point.x = textSprite.localData.viewbox.width() / 2f
            point.y = textSprite.localData.viewbox.height() / 2f
        }
    }

}
