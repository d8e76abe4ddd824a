/*
 * Renders a template video frame by frame onto one reused bitmap and hands each frame to an
 * encoder. Callers run renderBefore to mix the audio, then perpare, then renderFrame for each
 * index, then renderFinish. renderFinish saves the last frame as the cover, finishes encoding and
 * merges audio with video. The watermark is painted onto the same canvas just before each frame is
 * encoded.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.render.encode.BaseEncode
import com.jalvetec.laihuabase.render.util.AudioUtil
import com.jalvetec.laihuabase.utils.WatermarkHelper
import com.orhanobut.logger.Logger
import java.util.concurrent.TimeUnit

class Render(ctx: Context, private val renderModel: RenderModel,
             var listener: IRenderListener) : IRender {

    private var renderBitmap: Bitmap = ImageUtils.createOpaqueBitmap(renderModel.width, renderModel.height)
    val renderCanvas = Canvas(renderBitmap)
    private val mWatermarkHelper by lazy {
        val userName = renderModel.userName
        val width = renderModel.width
        val height = renderModel.height
        WatermarkHelper(ctx, SceneEntitySetMgr.mTemplateModel.optimized, width, height, userName, 0.5F)
    }

    /**
     * Created on first access, so the encoder is chosen when the first frame is encoded, or at
     * renderFinish if no frame was encoded.
     */
    val encode: BaseEncode by lazy {
        EncodeFactory.create(ctx, renderModel, listener)
    }

    private val model: TemplateModel = renderModel.model

    private val audioUtil: AudioUtil = AudioUtil(renderModel)

    private val globalRenderer = GlobalRenderer(model)

    override val frameCount: Int = model.getTotalTime() * RenderModel.fps
    override val renderDuration: Long = globalRenderer.duration.toLong()

    override var currentFrame: Int = 0
        private set

    /**
     * Whole milliseconds per frame; the division truncates, so an fps of 30 gives 33 ms, not 33.3.
     */
    val frameIntervalTime = (1000f / RenderModel.fps).toInt()

    init {
        mWatermarkHelper.setEnableWatermark(!renderModel.removeWaterMask)
    }

    fun setWatermarkEnable(enable: Boolean) {
        mWatermarkHelper.mEnableWaterMark = enable
    }

    override fun perpare(): Boolean = model.prepareTemplate()

    override fun renderFrame(frameIndex: Int) {
        val time = frameIndex * frameIntervalTime
        try {
            // Preloading waits at most 2000 ms; a timeout or error is only printed, and the
            // finally block still renders and encodes the frame with whatever has loaded.
            globalRenderer.preLoad(time).blockingGet(2000, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            globalRenderer.render(time, renderCanvas)
            encodeToFile(frameIndex)
        }
    }

    /**
     * The bitmap saved here is whatever the last renderFrame or encodeToFile call left on the
     * canvas; the audio merge result is returned unchanged.
     */
    override fun renderFinish(startDelay: Float): Int {
        val workVideoCoverPath = StorageConstants.getWorkVideoCoverPath(renderModel.model.id)
        Logger.t(TAG).d("最后一帧的路径为%s", workVideoCoverPath)
        FileTools.saveToFile(renderBitmap, workVideoCoverPath)
        encode.encodeDone()
        return audioUtil.mergeAudioAndVideo(startDelay)
    }

    override fun encodeToFile(frameIndex: Int) {
        mWatermarkHelper.drawWatermark(renderCanvas)
        if (!renderBitmap.isRecycled) {
            encode.encodeFrame(renderBitmap)
        }
        // currentFrame records the caller's index even when the bitmap was recycled and nothing
        // was encoded.
        currentFrame = frameIndex
    }

    override fun renderBefore() {
        audioUtil.mixAudio()
    }
}
