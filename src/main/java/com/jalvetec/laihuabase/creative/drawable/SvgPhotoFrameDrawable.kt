/*
 * Draws a photo frame sprite: a user image cropped to the frame's shape, or a translucent
 * placeholder shape when there is no image, with the frame's SVG artwork on top. The constructor
 * separates the path whose id is lhImageFrame, whose bounds become frameRectF, from the other
 * paths. It also renders the SVG file found through CacheMgr once into an offscreen bitmap the
 * size of the viewbox. draw calls drawImage directly, or passes it to WipeTool as a callback for
 * the enter animation. updatePoint lets WipeTool move the hand point until progress reaches 1.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.jalvetec.androidsvg.SVG
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.FillContent
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath
import kotlin.math.max

class SvgPhotoFrameDrawable(val pSprite: PhotoFrameSprite) : BaseDrawable(pSprite), SpriteRenderer.HandDraw {
    /**
     * The path with this id is the frame opening; if several share it, the last one sets both
     * photoFramePath and frameRectF.
     */
    private val FARME_PATH_ID = "lhImageFrame"
    private var frameRectF: RectF = RectF()
    private var photoFramePath: SvgPath? = null
    private var viewBox = RectF()
    private var paths = ArrayList<SvgPath>()
    private var fillContent: FillContent? = null
    private val mastAlpha = 50
    var photoFramePathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var maskPathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val svgImage: Bitmap
    private val svgCanvas: Canvas
    private var svg: SVG? = null
    private var svgViewBox = RectF()
    private var wipeTool = WipeTool(sprite)
    private var bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        fillContent = sprite.localData.fillContent
        sprite.localData.paths.forEach { path ->
            if (path.id == FARME_PATH_ID) {
                photoFramePath = path
                path.path.computeBounds(frameRectF, false)
            } else {
                paths.add(path)
            }
        }

        viewBox = sprite.localData.viewbox

        // The viewbox size is truncated to Int and must be at least 1x1, or createBitmap throws.
        svgImage = Bitmap.createBitmap(viewBox.width().toInt(), viewBox.height().toInt(), Bitmap.Config.ARGB_8888)
        svgCanvas = Canvas(svgImage)
        maskPaint.isFilterBitmap = false
        maskPathPaint.color = Color.parseColor("#33000000")
        if (svg == null) {
            // Any failure reading, parsing or rendering the SVG is caught and printed, leaving
            // svgImage fully transparent.
            try {
                val pPath = CacheMgr.getFileLocalFilePath(pSprite.url)
                svg = PathUtils.load(FileTools.getStringFromFile(pPath))
                svgViewBox = PathUtils.getViewBox(svg)
                svgCanvas.drawColor(Color.TRANSPARENT)
                svgImage.eraseColor(Color.TRANSPARENT)
                svg?.renderToCanvas(svgCanvas)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        val needEnterAni = wipeTool.isWriteEnterAnim(progress, renderType)
        if (!needEnterAni) {
            drawImage(canvas)
        } else {
            wipeTool.progress = progress
            wipeTool.drawWipeEffect(canvas){
                drawImage(it)
            }
        }
    }

    private fun drawImage(canvas: Canvas) {
        // fillContent is reread on every draw so a changed image shows without rebuilding the
        // drawable.
        fillContent = (sprite as PhotoFrameSprite).localData.fillContent
        if (fillContent != null) {
            val saveCount = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), null)
            // The clip uses only the frame's rectangular bounds; the DST_IN pass below narrows the
            // image to the real path shape.
            canvas.clipRect(frameRectF)
            if (fillContent != null) {
                canvas.save()
                // Image size and offsets are in SVG units and are multiplied by this factor: a
                // 300x200 viewbox over a 150x200 SVG viewbox gives max(2, 1) = 2.
                var scale = max(viewBox.width() / svgViewBox.width(), viewBox.height() / svgViewBox.height())
                var boxW = fillContent!!.width * scale
                var boxH = fillContent!!.height * scale
                var cx = boxW / 2
                var cy = boxH / 2
                var ctx = frameRectF.left + frameRectF.width() / 2
                var cty = frameRectF.top + frameRectF.height() / 2
                // The image is centred on the frame bounds, then shifted. For example, frame left
                // 10 and width 100 give ctx 60, and width 40 at scale 2 gives cx 40, so offsetX 5
                // yields x = 60 - 40 + 10 = 30.
                var x = ctx - cx + fillContent!!.offsetX * scale
                var y = cty - cy + fillContent!!.offsetY * scale
                canvas.translate(x, y)
                canvas.scale(scale, scale)
                // Rotation is applied after scaling, so its pivot is the image centre in unscaled
                // image units.
                canvas.rotate(fillContent!!.rotation, fillContent!!.width / 2, fillContent!!.height / 2)
                val bmpPath = CacheMgr.getFileLocalFilePath(fillContent!!.url)
                // The bitmap is requested at the fill's width and height; if it is null, only the
                // mask step runs, over an empty layer.
                val bitmap = LhBitmapManager.getBitmap(bmpPath, fillContent!!.width.toInt(), fillContent!!.height.toInt())
                bitmap?.let {
                    val imgPaint = Paint()
                    imgPaint.isAntiAlias = true
                    imgPaint.alpha = alpha
                    canvas.drawBitmap(it, 0f, 0f, imgPaint)
                }
                canvas.restore()
                // Keep only the part of the image inside the frame path
                maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                maskPaint.alpha = alpha
                // Restoring this layer through DST_IN keeps the image only where the frame path is
                // painted.
                val saveMask = canvas.saveLayer(0f, 0f, viewBox.width(), viewBox.height(), maskPaint)
                photoFramePath?.let {
                    photoFramePathPaint.alpha = alpha
                    canvas.drawPath(it.path, photoFramePathPaint)
                }
                canvas.restoreToCount(saveMask)
                maskPaint.xfermode = null
            }
            canvas.restoreToCount(saveCount)
        } else {
            canvas.save()
            photoFramePath?.let {
                // The placeholder alpha is mastAlpha scaled by sprite alpha: alpha 255 gives 50,
                // and alpha 102 gives 20.
                maskPathPaint.alpha = (alpha / 255f * mastAlpha).toInt()
                canvas.drawPath(it.path, maskPathPaint)
            }
            canvas.restore()
        }
        canvas.save()
        // The frame artwork is drawn last so it sits over the image or placeholder.
        drawPhotoFrame(canvas)
        canvas.restore()
    }

    override fun updatePoint(point: PointF) {
        // While the animation runs, WipeTool positions the hand point; once it ends, the point is
        // fixed at the viewbox centre.
        if(progress<1){
            wipeTool.updatePoint(point)
        }else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }

    private fun drawPhotoFrame(canvas: Canvas) {
        // Drawing a recycled bitmap throws, so the frame artwork is skipped once svgImage has been
        // recycled.
        if (!svgImage.isRecycled) {
            bitmapPaint.alpha = alpha
            canvas.drawBitmap(svgImage, 0f, 0f, bitmapPaint)
        }
    }
}
