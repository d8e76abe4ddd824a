/*
 * Draws a video sprite as a bitmap frame on a canvas. A progress fraction becomes a time within
 * the video's duration, a VideoKit is asked for the frame at that time, and the frame is stored in
 * frameBitmap, which draw scales to the viewBox width. In Image mode the first frame is shown and
 * uncovered through WipeTool during the entry animation; in Video mode each draw asks for the
 * frame at the current progress. staticMode frees the VideoKit once a frame is loaded, so only the
 * bitmap is kept.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.media.MediaExtractor
import android.media.MediaFormat

import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.drawable.path.WipeTool
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.utils.getDuration
import com.belrelia.egltool.common.shader.BaseShader
import com.belrelia.mediakit.VideoKit
import com.orhanobut.logger.Logger

import io.reactivex.Completable

class VideoDrawable(sprite: VideoSprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    /**
     * Created on demand by preLoad. It is null after release, after a static-mode load, or when
     * building the kit failed.
     */
    private var videoKit: VideoKit? = null
    private var frameBitmap: Bitmap? = null
    /**
     * True while a frame request is running, so updateProgress does not start a second one.
     */
    private var loading = false
    /**
     * Progress of the last preLoad, checked by preLoad's static shortcut and by updateProgress.
     */
    private var lastProgress = 0f
    private val path = CacheMgr.getFileLocalFilePath(sprite.url)
    private val wipeTool = WipeTool(sprite)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    enum class DrawType {
        Image, Video
    }

    var staticMode = false

    var drawType = DrawType.Video

    /**
     * Uses the video track's value from getDuration divided by 1000. If there are several video
     * tracks, the last one wins. Throws when the file has no video track.
     */
    val duration by lazy {
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        val trackCount = extractor.trackCount
        var result = -1L
        for (i in 0 until trackCount) {
            val trackFormat = extractor.getTrackFormat(i)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("video/")) {
                result = getDuration(trackFormat) / 1000
            }
        }
        extractor.release()
        if (result == -1L) {
            throw RuntimeException("Fetch video $path duration error.")
        }
        result
    }

    /**
     * Returns null instead of throwing, and internalLoad then completes without loading a frame.
     */
    private fun newVideoKit() = try {
        VideoKit(path, BaseShader(), sprite.outward.width.toInt(), sprite.outward.height.toInt())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    private val viewBox = sprite.localData.viewbox

    fun preLoad(): Completable {
        return preLoad(0f)
    }

    fun preLoad(progress: Float): Completable {
        // A static sprite that already holds the frame for this progress needs no kit and no
        // reload.
        if (staticMode && videoKit == null && frameBitmap != null && lastProgress == progress) return Completable.complete()
        val videoKit = videoKit ?: newVideoKit()
        this.videoKit = videoKit
        var p = progress
        if (drawType == DrawType.Image) p = 0f //图片模式使用第一帧的数据
        lastProgress = p
        return internalLoad(p, videoKit)
    }

    /**
     * Turns progress into a time: with a duration of 4000, progress 0.25 asks for the frame at
     * 1000. The returned Completable loads nothing until it is subscribed.
     */
    private fun internalLoad(progress: Float, videoKit: VideoKit?): Completable {
        if (videoKit == null) return Completable.complete()
        loading = true
        val l = (duration * progress).toLong()
        Logger.d("internal load progress $progress time $l")
        return videoKit.getFrame(l).flatMapCompletable {
            loading = false
            frameBitmap = it
            Logger.d("internal load width ${frameBitmap?.width} height ${frameBitmap?.height}")
            // In static mode the frame is kept and the decoder is freed; the next preLoad builds a
            // new kit if it needs one.
            if (staticMode) {
                videoKit.release()
                this.videoKit = null
            }
            Completable.complete()
        }.doOnError { loading = false }
    }

    private fun updateProgress(progress: Float) {
        val videoKit = videoKit
        Logger.d("update progress $progress lastProgress $lastProgress")
        // Reloads when a kit exists and either no frame is held yet, or progress has changed and
        // no load is running.
        if (videoKit != null && frameBitmap == null || lastProgress != progress && !loading && videoKit != null) {
            internalLoad(progress, videoKit).subscribe({}, { it.printStackTrace() })
        }
    }

    override fun draw(renderType: SpriteRenderer.RenderType, canvas: Canvas) {
        if (frameBitmap == null) return
        if (drawType == DrawType.Image) {  // 图片模式需要绘制出擦除效果
            if (wipeTool.isWriteEnterAnim(progress, renderType)) {
                wipeTool.progress = progress
                wipeTool.drawWipeEffect(canvas, ::drawImage)
            } else {
                drawImage(canvas)
            }
        } else {
            // Loading is asynchronous, so this draw still shows the frame loaded earlier.
            updateProgress(progress)
            drawImage(canvas)
        }
    }

    private fun drawImage(canvas: Canvas) {
        val bitmap = frameBitmap ?: return

        bitmapPaint.alpha = alpha
        canvas.drawBitmap(
            bitmap,
            scaleMatrix(bitmap.width, bitmap.height, sprite.localData.viewbox),
            bitmapPaint
        )
    }

    /**
     * Scales both axes by viewBox width divided by bitmap width, so a 200 px wide frame in a 400
     * wide viewBox is drawn at 2x. Height is not fitted on its own.
     */
    private fun scaleMatrix(width: Int, height: Int, viewBox: RectF): Matrix {
        return Matrix().apply {
            val scale = viewBox.width() / width
            postScale(scale, scale)
        }
    }

    /**
     * frameBitmap is kept, so draw still works after release.
     */
    fun release() {
        videoKit?.release()
        videoKit = null
    }

    override fun updatePoint(point: PointF) {
        // During the entry the hand follows the wipe tip. Once progress reaches 1, it rests at
        // half the viewBox width and height.
        if (progress < 1) wipeTool.updatePoint(point)
        else {
            point.x = viewBox.width() / 2
            point.y = viewBox.height() / 2
        }
    }
}
