/*
 * Renders one template job frame by frame into a single reused bitmap and hands each frame to an
 * encoder. It can place a title clip before or after the template frames. run prepares the
 * template, loads the title clip, and computes the frame ranges and the encoder's total. It then
 * draws title frames from the clip and template frames from GlobalRenderer; every drawn frame goes
 * through encodeToFile, which adds the watermark outside the title range and advances a frame
 * counter. At the end renderingFinish saves the last frame as the cover, closes the encoder and
 * merges audio before reporting to the listener.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.render.encode.BaseEncode
import com.jalvetec.laihuabase.render.util.AudioUtil
import com.belrelia.mediakit.VideoKit
import com.orhanobut.logger.Logger
import com.umeng.analytics.MobclickAgent

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RenderThread(
    ctx: Context,
    private val renderModel: RenderModel,
    var mListener: IRenderListener
) : Thread() {

    private val TAG = javaClass.simpleName
    /**取消渲染标志*/
    private var cancel = false
    var startTime: Long = 0
    var endTime: Long = 0
    /**片头所在的帧区间*/
    private var mVideoTitleFrameStart = 0
    private var mVideoTitleFrameEnd = 0
    /**已编码帧数*/
    private var mCurrentFrame = 1
    /**预估视频帧总数*/
    private var mVideoFrameCount = 0
    /**渲染的底层画布*/
    private var mRenderBitmap = ImageUtils.createOpaqueBitmap(renderModel.width, renderModel.height)
    /**
     * Every frame, title or template, is drawn onto this one canvas over the same bitmap, so after
     * the loop the bitmap still holds the last frame, which renderingFinish saves as the cover.
     */
    private val mRenderCanvas: Canvas by lazy { Canvas(mRenderBitmap) }
    /**水印*/
    private val mWaterMask: WaterMask by lazy {
        // Built only on the first watermark draw, so the resource is never decoded when
        // removeWaterMask is set; vertical templates get the vertical image and every other value
        // gets the horizontal one.
        val id = if (renderModel.model.optimized == ValueOf.TemplateOptimized.vertical) {
            R.drawable.watermark_vertical
        } else {
            R.drawable.watermark_horizontal
        }
        val bitmap = BitmapFactory.decodeResource(ctx.resources, id)
        WaterMask(bitmap, renderModel.width, renderModel.height)
    }
    /**编码器*/
    private val mEncode: BaseEncode by lazy { EncodeFactory.create(ctx, renderModel, mListener) }
    /**
     * mixAudio runs before the template frame loop, and mergeAudioAndVideo runs only after the
     * encoder is done.
     */
    private val audioUtil = AudioUtil(renderModel)

    /**
     * Returns the title clip matching the template orientation, or null when the file is missing
     * or cannot be opened; a file that fails to open is deleted, so the next render finds it
     * absent and goes on without a title.
     */
    private fun getVideoKit(model: TemplateModel): VideoKit? {
        //根据当前的模板类型选择视频资源
        val videoPath: String
        videoPath = if (model.optimized == ValueOf.TemplateOptimized.vertical) {
            ValueOf.RESOURCE_PATH.VIDEO_TITLE_VERTICAL
        } else {
            ValueOf.RESOURCE_PATH.VIDEO_TITLE_HORIZONTAL
        }
        if (FileTools.exists(videoPath)) {
            var kit: VideoKit? = null
            try {
                kit = VideoKit(videoPath)
            } catch (e: Exception) {
                val deleteResult = FileTools.instance.deleteFileOrFolder(videoPath)
                Logger.t(TAG).d("加载片头%s 失败 %s 删除结果？%s", videoPath, e.localizedMessage, deleteResult)
                e.printStackTrace()
            }
            return kit
        }
        return null
    }

    private fun getVideoTitleFrame(videoKit: VideoKit): Int {
        // The duration is divided by 1,000,000, so 3,000,000 becomes 3 s, which at 25 fps gives 75
        // title frames; the seconds are also stored in titleDuration, which run later adds to the
        // video length.
        val duration = videoKit.duration.toFloat() / 1000000f
        // A zero or negative duration yields no title frames and leaves titleDuration untouched.
        if (duration <= 0f) {
            return 0
        }
        renderModel.titleDuration = duration
        return (duration * RenderModel.Companion.fps).toInt()
    }

    private fun renderVideoTitle(videoKit: VideoKit, frameCount: Int) {
        if (frameCount > 0) {
            // Frame i is fetched at i times the frame period in milliseconds, e.g. 1000/25 = 40
            // ms, so frame 10 is read at 400 ms.
            val frameInterval = 1000f / RenderModel.Companion.fps.toFloat()
            val videoTitleFrameRect = Rect(0, 0, mRenderCanvas.width, mRenderCanvas.height)
            Logger.t(TAG).d("片头的总帧数%d", frameCount)
            for (i in 0 until frameCount) {
                var videoFrameBitmap: Bitmap? = null
                try {
                    videoFrameBitmap = videoKit.getFrame((frameInterval * i).toLong()).blockingGet()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A frame that fails to load or is not a valid bitmap is skipped without encoding,
                // so the frame counter does not advance for it.
                if (ImageUtils.isValidateBitmap(videoFrameBitmap)) {
                    // The clip frame is scaled to fill the whole canvas, whatever its own size.
                    mRenderCanvas.drawBitmap(videoFrameBitmap!!, null, videoTitleFrameRect, null)
                    encodeToFile()
                }
            }
        }
    }

    override fun run() {
        super.run()
        mListener.onRenderStart()
        startTime = System.currentTimeMillis()
        var time = System.currentTimeMillis()
        val model = renderModel.model
        // Failing here reports -802 before the encoder exists, since mEncode is lazy and first
        // touched below.
        if (!model.prepareTemplate()) {
            mListener.onRenderFailure(-802)
            return
        }
        Logger.t(TAG).d("prepare time cost " + (System.currentTimeMillis() - time))
        val videoKit: VideoKit? = getVideoKit(model)
        // No title is rendered when the watermark is removed or no clip could be loaded;
        // getVideoTitleFrame is then not called, so titleDuration keeps the value it was built
        // with.
        val videoTitleFrame = if (renderModel.removeWaterMask || videoKit == null) 0 else getVideoTitleFrame(videoKit)

        // 触发预加载第一帧
        videoKit?.getFrame(0)?.subscribe()

        //渲染片头视频
        Logger.t(TAG).d("是否在片头渲染视频? %s", ValueOf.TemplateDefault.VIDEO_TITLE_IN_START)
        mVideoFrameCount = model.getTotalTime() * RenderModel.Companion.fps
        // Title frames occupy the counter range 0 to title count when the title comes first, or
        // template count to template count plus title count when it comes last; isInVideoTitle
        // uses these bounds to leave out the watermark.
        if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) {
            mVideoTitleFrameStart = 0
            mVideoTitleFrameEnd = videoTitleFrame
        } else {
            mVideoTitleFrameStart = mVideoFrameCount
            mVideoTitleFrameEnd = mVideoFrameCount + videoTitleFrame
        }
        // The encoder's total counts both parts, e.g. 300 template frames plus 75 title frames
        // gives 375.
        mEncode.totalFrame = mVideoFrameCount + videoTitleFrame
        if (videoTitleFrame > 0 && ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) {
            time = System.currentTimeMillis()
            renderVideoTitle(videoKit!!, videoTitleFrame)
            val timeCost = System.currentTimeMillis() - time
            Logger.t(TAG).d("render video title time cost $timeCost")
        }

        //渲染普通帧
        //总帧数
        Logger.d("视频总帧数%d", mEncode.totalFrame)
        try {
            val renderer = GlobalRenderer(model)
            val duration = renderer.duration
            // titleDuration is in seconds, so a 3 s title adds 3000 to the renderer's duration.
            renderModel.videoDuration = duration.toLong() + (renderModel.titleDuration * 1000).toLong()
            Logger.t(TAG).d("视频的最终长度为 => %d", renderModel.videoDuration)
            // The period is truncated to whole milliseconds, e.g. 1000/30 gives 33, so template
            // times step by 33.
            val frameInterval = (1000f / RenderModel.Companion.fps.toFloat()).toInt()

            val startFrame: Int
            val endFrame: Int
            // With the title first, template indices run from title count to title count plus
            // template count; otherwise from 0 to template count, and the title is appended after
            // the loop.
            if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) {
                startFrame = videoTitleFrame
                endFrame = mVideoFrameCount + videoTitleFrame
            } else {
                startFrame = 0
                endFrame = mVideoFrameCount
            }
            Logger.t(TAG).d("视频开始帧%d，结束帧%d，共%d帧", startFrame, endFrame, mEncode.totalFrame)
            audioUtil.mixAudio()

            for (i in startFrame until endFrame) {
                // A cancelled render returns without calling any listener method; finally still
                // releases the clip.
                if (cancel) {
                    return
                }
                // Frame index i counts title frames when the title comes first, so template time
                // is taken relative to startFrame and begins at 0.
                val frameTime = (i - startFrame) * frameInterval
                Logger.d("render frame $i time $frameTime")

                // 懒加载 效果为等待当前帧加载完毕后渲染
                val frameFuture: Throwable? = try {
                    renderer.preLoad(frameTime)
                        .blockingGet(2000, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    e
                }
                // A null result means the preload finished and the frame is drawn; a failure
                // caused by a TimeoutException, which is how a wait past 2000 ms surfaces, still
                // draws the frame with whatever has loaded; any other failure is rethrown into the
                // catch below and ends as failure -806.
                if (frameFuture == null) {
                    renderer.render(frameTime, mRenderCanvas)

                    encodeToFile()
                } else {
                    if (frameFuture.cause is TimeoutException) {
                        Logger.e(frameFuture, "renderer preload timeout")
                        renderer.render(frameTime, mRenderCanvas)
                        encodeToFile()
                    } else {
                        Logger.e(frameFuture, "renderer preload error")
                        throw frameFuture
                    }
                }
            }
            // Title-last placement encodes the clip only after all template frames, matching the
            // counter range set earlier.
            if (videoTitleFrame > 0 && !ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) {
                time = System.currentTimeMillis()
                renderVideoTitle(videoKit!!, videoTitleFrame)
                val timeCost = System.currentTimeMillis() - time
                Logger.t(TAG).d("render video title time cost $timeCost")
            }

            Logger.d("render time cost -->>" + (System.currentTimeMillis() - startTime) + "ms")
            // 渲染结束
            renderingFinish()

        } catch (e: Exception) {
            // Any exception from rendering, preloading or the title-last clip is logged, reported
            // through MobclickAgent and turned into failure -806; mCurrentFrame shows how far
            // encoding got.
            Logger.e(e, "render error")
            Logger.t(TAG).d("渲染失败，当前帧数%d", mCurrentFrame)
            //使用友盟上报错误
            MobclickAgent.
            reportError(Utils.appContext, e)
            mListener.onRenderFailure(-806)
        } finally {
            videoKit?.release()
        }
    }

    /**
     * 渲染结束之后的处理
     */
    private fun renderingFinish() {
        //保存最后一帧到图片
        val preVideoCoverPath = StorageConstants.getWorkVideoCoverPath(renderModel.model.id)
        Logger.t(TAG).d("最后一帧的路径为%s", preVideoCoverPath)
        // mRenderBitmap still holds the final encoded frame, so it becomes the cover image,
        // written before the encoder is finished.
        FileTools.saveToFile(mRenderBitmap, preVideoCoverPath)
        mEncode.encodeDone()
        val result = audioUtil.mergeAudioAndVideo()
        // The merge result doubles as the failure id, so any non-zero code reaches
        // onRenderFailure.
        if (result == 0) {
            mListener.onRenderEnd()
        } else {
            mListener.onRenderFailure(result)
        }
        endTime = System.currentTimeMillis()
        Logger.t(TAG).d("result is %d, total time cost %d ms", result, endTime - startTime)
    }

    private fun encodeToFile() {
        //水印
        if (!isInVideoTitle() && !renderModel.removeWaterMask) {
            // The watermark is drawn onto the shared bitmap just before encoding, so it is part of
            // the encoded frame and of the saved cover.
            mWaterMask.onDrawToCanvas(mRenderCanvas)
        }
        // Frames are not encoded after cancellation or once the bitmap is recycled, but the
        // counter still advances.
        if (!cancel && !mRenderBitmap.isRecycled) {
            mEncode.encodeFrame(mRenderBitmap)
        }
        mCurrentFrame++
    }

    /**当前是否在更新视频片头*/
    fun isInVideoTitle(): Boolean {
        // Both bounds are inclusive and compared with the counter before it is incremented: with
        // 75 title frames first, counters 1 to 75 skip the watermark and the first template frame,
        // at 76, gets it.
        return mVideoTitleFrameStart <= mCurrentFrame && mVideoTitleFrameEnd >= mCurrentFrame
    }

}
