package com.jalvetec.smartoon.ui.creative.photoframe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.jalvetec.androidsvg.SVG
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.FillContent
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath
import java.io.File
import kotlin.math.max

/**
 * Shows a photo frame (its SVG) with a photo inside it, which is moved by dragging, sized by
 * pinching and turned by the rotate dial. Sizes and offsets are kept in the SVG's units, as the
 * frame's FillContent holds them (SvgPhotoFrameDrawable draws it the same way): the photo's centre
 * is the frame outline's centre plus the offset, and it turns about its own centre.
 */
class PhotoImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val FRAME_PATH_ID = "lhImageFrame"
    // The part of the photo outside the frame stays visible, dimmed, while it is placed.
    private val OUTSIDE_ALPHA = 80
    private val FIT_RATIO = 0.8f

    private var svg: SVG? = null
    private var svgViewBox = RectF()
    private var svgBitmap: Bitmap? = null
    private var framePath: Path? = null
    private val frameRect = RectF()

    private var bitmap: Bitmap? = null
    private var url: String? = null
    private var photoWidth = 0f
    private var photoHeight = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var photoRotation = 0f

    // SVG units to view pixels, and where the SVG's viewBox starts in the view.
    private var viewScale = 1f
    private var originX = 0f
    private var originY = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var singleTapUp: (() -> Unit)? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            singleTapUp?.invoke()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            offsetX -= distanceX / viewScale
            offsetY -= distanceY / viewScale
            invalidate()
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The photo may shrink to a tenth of the frame's width at most.
            val factor = max(detector.scaleFactor, frameRect.width() / 10 / max(photoWidth, 1f))
            photoWidth *= factor
            photoHeight *= factor
            invalidate()
            return true
        }
    })

    fun setSvg(svg: SVG) {
        this.svg = svg
        svgViewBox = PathUtils.getViewBox(svg)
        svgBitmap = null
    }

    fun setPath(paths: List<SvgPath>) {
        val frame = paths.firstOrNull { it.id == FRAME_PATH_ID } ?: paths.firstOrNull()
        framePath = frame?.path
        frame?.path?.computeBounds(frameRect, true)
        invalidate()
    }

    /**
     * A newly chosen photo: it is read from its cached copy and covers the frame, unturned.
     */
    fun setFilePath(filePath: String?) {
        if (filePath.isNullOrEmpty()) return
        val cachePath = CacheMgr.getFileLocalFilePath(filePath)
        bitmap = decode(if (File(cachePath).exists()) cachePath else filePath) ?: return
        url = filePath
        photoWidth = 0f
        offsetX = 0f
        offsetY = 0f
        photoRotation = 0f
        invalidate()
    }

    /**
     * The photo the frame already holds, placed as its FillContent says.
     */
    fun setFilePath(filePath: String, sprite: PhotoFrameSprite) {
        val fill = sprite.localData.fillContent ?: return setFilePath(filePath)
        bitmap = decode(filePath) ?: return
        url = fill.url
        photoWidth = fill.width
        photoHeight = fill.height
        offsetX = fill.offsetX
        offsetY = fill.offsetY
        photoRotation = fill.rotation
        invalidate()
    }

    fun setRotate(dRotate: Float) {
        photoRotation += dRotate
        invalidate()
    }

    fun setCurrentTotate(rotate: Int) {
        photoRotation = rotate.toFloat()
        invalidate()
    }

    fun setOnSingleTapUp(listener: () -> Unit) {
        singleTapUp = listener
    }

    /**
     * Puts the photo as placed here into the frame being edited.
     */
    fun calculator() {
        val sprite = SceneEntitySetMgr.getCurrentSprite() as? PhotoFrameSprite ?: return
        val url = url ?: return
        if (bitmap == null) return
        coverFrame()
        val fill = (sprite.localData.fillContent?.copy() ?: FillContent()).apply {
            this.url = url
            width = photoWidth
            height = photoHeight
            offsetX = this@PhotoImageView.offsetX
            offsetY = this@PhotoImageView.offsetY
            rotation = this@PhotoImageView.photoRotation
        }
        sprite.fillContent = fill
        sprite.localData.fillContent = fill
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) {
            gestureDetector.onTouchEvent(event)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (svgViewBox.isEmpty || width == 0 || height == 0) return
        layoutSvg()
        coverFrame()
        canvas.save()
        canvas.translate(originX, originY)
        canvas.scale(viewScale, viewScale)
        canvas.translate(-svgViewBox.left, -svgViewBox.top)
        bitmap?.let {
            drawPhoto(canvas, it, OUTSIDE_ALPHA)
            framePath?.let { path ->
                canvas.save()
                canvas.clipPath(path)
                drawPhoto(canvas, it, 255)
                canvas.restore()
            }
        }
        canvas.restore()
        svgBitmap?.let { canvas.drawBitmap(it, originX, originY, null) }
    }

    private fun drawPhoto(canvas: Canvas, photo: Bitmap, alpha: Int) {
        canvas.save()
        canvas.translate(frameRect.centerX() + offsetX - photoWidth / 2, frameRect.centerY() + offsetY - photoHeight / 2)
        canvas.rotate(photoRotation, photoWidth / 2, photoHeight / 2)
        paint.alpha = alpha
        canvas.drawBitmap(photo, null, RectF(0f, 0f, photoWidth, photoHeight), paint)
        canvas.restore()
    }

    /**
     * Fits the SVG into the view and renders the frame art once at that size.
     */
    private fun layoutSvg() {
        val scale = minOf(width / svgViewBox.width(), height / svgViewBox.height()) * FIT_RATIO
        if (svgBitmap != null && scale == viewScale) return
        viewScale = scale
        originX = (width - svgViewBox.width() * scale) / 2
        originY = (height - svgViewBox.height() * scale) / 2
        svgBitmap = svg?.let {
            val art = Bitmap.createBitmap(max(1, (svgViewBox.width() * scale).toInt()),
                    max(1, (svgViewBox.height() * scale).toInt()), Bitmap.Config.ARGB_8888)
            it.renderToCanvas(Canvas(art))
            art
        }
    }

    /**
     * A photo not placed yet is sized to cover the frame outline, keeping its aspect.
     */
    private fun coverFrame() {
        val photo = bitmap ?: return
        if (photoWidth > 0f && photoHeight > 0f) return
        val cover = max(frameRect.width() / photo.width, frameRect.height() / photo.height)
        photoWidth = photo.width * cover
        photoHeight = photo.height * cover
    }

    private fun decode(path: String): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // Halved until the longer side is at most 2048 pixels.
        var sample = 1
        while (max(options.outWidth, options.outHeight) / sample > 2048) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        return BitmapFactory.decodeFile(path, options)
    }
}
