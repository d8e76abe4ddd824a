/*
 * Encodes bitmaps into a video file at the model's render path through native FFmpeg calls. The
 * constructor deletes any old output and opens the native encoder at the model's width and height.
 * After that, each encodeFrame hands one bitmap to native code and reports progress. encodeDone
 * finishes the output, and the native state is freed only when the object is finalized.
 */
package com.jalvetec.laihuabase.render.encode

import android.content.Context
import android.graphics.Bitmap
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.laihuabase.render.IRenderListener
import com.jalvetec.laihuabase.render.RenderModel
import com.jalvetec.laihuabase.render.height
import com.jalvetec.laihuabase.render.width
import com.orhanobut.logger.Logger
import java.io.File
import kotlin.math.roundToInt

class FFmpegEncode(
    context: Context,
    private val renderModel: RenderModel,
    val listener: IRenderListener
) : BaseEncode {
    private val TAG = javaClass.simpleName
    private var nativeObject = 0L
    private var frameCount = 0
    override var totalFrame = 0

    init {
        //1. 清除旧文件
        val file = File(renderModel.renderPath)
        if (file.exists()) {
            file.delete()
        }
        
        //2. 初始化native编码器
        FFmpegKit.isLoad()
        // This runs in the constructor, so the native encoder is open before the first encodeFrame
        // call.
        nativeInit(renderModel.renderPath, renderModel.width, renderModel.height)
    }

    /**
     * Native resources are released on garbage collection, not in encodeDone.
     */
    protected fun finalize() {
        nativeRelease()
        nativeObject = 0
    }

    override fun encodeFrame(bitmap: Bitmap) {
        val startTime = System.currentTimeMillis()
        nativeEncodeFrame(bitmap)
        val measureTime = System.currentTimeMillis() - startTime
        Logger.d("ffmpegEncode encodeFrame  frameCount $frameCount measureTime $measureTime")
        // The count goes up before progress is computed, so the last frame reports 100. For
        // example, with totalFrame 40, the 20th frame reports 50. totalFrame must be set to a
        // nonzero value before the first frame.
        frameCount++
        listener.onRenderingUpdate(renderModel.videoId, (frameCount * 100f / totalFrame).roundToInt(),0)
    }

    override fun encodeDone() {
        nativeEncodeDone()
    }

    private external fun nativeInit(path: String, width: Int, height: Int)
    private external fun nativeRelease()
    private external fun nativeEncodeFrame(bitmap: Bitmap)
    private external fun nativeEncodeDone()


}
