/*
 * Wraps Render to place an optional header video before the template frames and a footer video
 * after them, all in one frame sequence. Frame indices run header first, then template, then
 * footer. Header and footer frames are decoded with VideoKit, scaled onto the shared canvas and
 * encoded without a watermark. A clip is used only when watermark removal is off and its file
 * exists. The frameCount getter opens the clips and stores their frame counts, so it must be read
 * after addHeaderVideo and addFooterVideo and before renderFrame.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import android.graphics.Rect
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.belrelia.mediakit.VideoKit
import java.io.File

class RenderDecorator(ctx: Context, val renderModel: RenderModel, var listener: IRenderListener) : IRender {

    private var headerVideoKit: VideoKit? = null

    private var footerVideoKit: VideoKit? = null

    val render = Render(ctx, renderModel, listener)

    override fun perpare(): Boolean = render.perpare()

    private val dest by lazy { Rect(0, 0, render.renderCanvas.width, render.renderCanvas.height) }

    override val currentFrame: Int
        get() = render.currentFrame

    /**
     * Example: a 3 s header at fps 25 gives 75 frames; with 300 template frames and a 2 s footer
     * (50 frames), the total is 425.
     */
    override val frameCount: Int
        get() {
            headerVideoFrameCount = if (containsHeaderVideo()) {
                if (headerVideoKit == null) {
                    headerVideoKit = VideoKit(headerVideoPath!!)
                }
                getVideoFrameCount(headerVideoKit)
            } else 0
            footerVideoFrameCount = if (containsFooterVideo()) {
                if (footerVideoKit == null) {
                    footerVideoKit = VideoKit(footerVideoPath!!)
                }
                getVideoFrameCount(footerVideoKit)
            } else 0
            return render.frameCount + headerVideoFrameCount + footerVideoFrameCount
        }

    private var headerVideoFrameCount = 0
    private var footerVideoFrameCount = 0

    override val renderDuration: Long
        get() {
            headerVideoDuration = if (containsHeaderVideo()) {
                if (headerVideoKit == null) {
                    headerVideoKit = VideoKit(headerVideoPath!!)
                }
                (getVideoDuration(headerVideoKit) * 1000).toLong()
            } else 0
            footerVideoDuration = if (containsFooterVideo()) {
                if (footerVideoKit == null) {
                    footerVideoKit = VideoKit(footerVideoPath!!)
                }
                (getVideoDuration(footerVideoKit) * 1000).toLong()
            } else 0
            return render.renderDuration + headerVideoDuration + footerVideoDuration
        }

    /**
     * Set only by the renderDuration getter, in milliseconds; no other member reads them.
     */
    private var headerVideoDuration = 0L
    private var footerVideoDuration = 0L

    private var headerVideoPath: String? = null
    private var footerVideoPath: String? = null

    private fun containsHeaderVideo(): Boolean {
        return !renderModel.removeWaterMask && headerVideoPath != null && File(headerVideoPath!!).exists()
    }

    private fun containsFooterVideo(): Boolean {
        return !renderModel.removeWaterMask && footerVideoPath != null && File(footerVideoPath!!).exists()
    }

    private fun getVideoFrameCount(videoKit: VideoKit?): Int {
        val videoDuration = getVideoDuration(videoKit)
        // Each call overwrites renderModel.titleDuration, so when both clips are present the
        // footer's seconds remain after frameCount is read.
        renderModel.titleDuration = videoDuration
        return (getVideoDuration(videoKit) * RenderModel.fps).toInt()
    }

    private fun getVideoDuration(videoKit: VideoKit?): Float {
        return videoKit?.let {
            // The divisor turns the VideoKit duration into seconds, so 3,000,000 becomes 3.0; zero
            // or negative lengths give 0, and hence no frames.
            val duration1 = it.duration / 1000000f
            if (duration1 <= 0) return 0f
            duration1
        } ?: 0f
    }

    override fun renderFrame(frameIndex: Int) {
        if (containsHeaderVideo() && headerVideoKit != null && headerVideoFrameCount > 0 &&
                (frameIndex in 0..(headerVideoFrameCount - 1))
        ) {
            render.setWatermarkEnable(false)
            renderVideo(frameIndex, headerVideoKit!!)
        } else if (containsFooterVideo() && footerVideoKit != null && footerVideoFrameCount > 0 &&
                (frameIndex in (headerVideoFrameCount + render.frameCount)..
                        (headerVideoFrameCount + render.frameCount + footerVideoFrameCount - 1))
        ) {
            render.setWatermarkEnable(false)
            renderVideo(frameIndex, footerVideoKit!!)
        } else {
            render.setWatermarkEnable(!renderModel.removeWaterMask)
            // Template frames are shifted back by the header length, so with a 75-frame header,
            // index 75 renders template frame 0.
            render.renderFrame(frameIndex - headerVideoFrameCount)
        }
    }

    private fun renderVideo(frameIndex: Int, videoKit: VideoKit) {
        // The time is relative to the start of the header or footer segment that the frame
        // belongs to.
        val time: Long = (render.frameIntervalTime * (if (videoKit === headerVideoKit) frameIndex
                else frameIndex - headerVideoFrameCount - render.frameCount)).toLong()

        try {
            // getFrame blocks until the frame is decoded. An invalid bitmap or any exception skips
            // the frame entirely, so it is not encoded and currentFrame keeps its previous value.
            val bitmap = videoKit.getFrame(time).blockingGet()
            if (ImageUtils.isValidateBitmap(bitmap)) {
                // A null source rectangle draws the whole video frame stretched to the full canvas
                // size.
                render.renderCanvas.drawBitmap(bitmap, null, dest, null)
                encodeToFile(frameIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun encodeToFile(frameIndex: Int) {
        render.encodeToFile(frameIndex)
    }

    override fun renderFinish(startDelay: Float): Int {
        headerVideoKit?.release()
        footerVideoKit?.release()
        footerVideoKit = null
        headerVideoKit = null
        // The clips are released and cleared first; the start delay passed to the audio merge is
        // the stored title duration only when VIDEO_TITLE_IN_START is set.
        return render.renderFinish(if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) {
            renderModel.titleDuration
        } else {
            0f
        })
    }

    override fun renderBefore() {
        render.renderBefore()
    }

    /**
     * Only records the path; it takes effect the next time frameCount or renderDuration is read.
     */
    fun addHeaderVideo(path: String?) {
        headerVideoPath = path
    }

    fun addFooterVideo(path: String?) {
        footerVideoPath = path
    }

}
