/*
 * Encodes bitmaps into a video through OpenGL. Each bitmap is uploaded to a texture, then drawn
 * full screen with vertically flipped texture coordinates into GLEncoder. The frame's timestamp
 * comes from its index and the model's fps. Assigning totalFrame sets up the encoder, the shader
 * program and the start time. It must therefore happen once, before the first encodeFrame.
 * encodeDone then releases the program and finishes the encoder.
 */
package com.jalvetec.laihuabase.render.encode

import android.graphics.Bitmap
import com.jalvetec.framework.utils.egltool.GLEncoder
import com.jalvetec.laihuabase.render.IRenderListener
import com.jalvetec.laihuabase.render.RenderModel
import com.jalvetec.laihuabase.render.height
import com.jalvetec.laihuabase.render.width
import com.belrelia.egltool.common.GLCommon
import com.belrelia.egltool.common.draw
import com.belrelia.egltool.gles.GlUtil
import com.belrelia.egltool.gles.Texture2dProgram
import com.orhanobut.logger.Logger
import java.io.File
import kotlin.math.roundToInt

class MediaCodecEncode(private val renderModel: RenderModel, private val listener: IRenderListener) : BaseEncode {
    override var totalFrame: Int = 0
        set(value) {
            field = value
            //初始化
            glEncoder.init()
            texture2dProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)
            // Milliseconds times one million gives a start time in nanoseconds, matching
            // calculateFrameTime.
            startTime = System.currentTimeMillis() * 1000 * 1000
        }

    private var frameCount = 0
    private val glEncoder = GLEncoder(File(renderModel.renderPath), renderModel.width, renderModel.height)
    private var texture2dProgram: Texture2dProgram? = null
    private var textureId: Int = -1
    private var startTime: Long = 0
    /**
     * For example, at 30 fps frame 45 maps to 45 × 1e9 / 30 = 1.5e9 ns, which is 1.5 s after
     * startTime.
     */
    private fun calculateFrameTime(frameIndex: Int): Long {
        return (frameIndex * 1E9 * 1.0 / RenderModel.Companion.fps).toLong()
    }

    private val onDraw: () -> Unit = {
        texture2dProgram?.apply {
            draw(this, GLCommon.fullVertexBuffer, GLCommon.flipVerticalTextureBuffer, textureId, GlUtil.IDENTITY_MATRIX)
        }
    }

    override fun encodeFrame(bitmap: Bitmap) {
        val start = System.currentTimeMillis()
        // The first frame creates the texture. Later frames reload their pixels into the same
        // texture id.
        if (textureId == -1) {
            textureId = GLCommon.loadTexture(bitmap)
        } else {
            GLCommon.loadTexture(bitmap, textureId)
        }
        Logger.d("load texture frame cost ${System.currentTimeMillis() - start}")
        // The frame time is computed before the increment, so the first frame is stamped exactly
        // at startTime.
        val frameTime = startTime + calculateFrameTime(frameCount)
        frameCount++
        glEncoder.onDrawFrame(frameTime, onDraw)
        listener.onRenderingUpdate(renderModel.videoId, (frameCount * 100f / totalFrame).roundToInt(),0)
    }

    override fun encodeDone() {
        // This throws if totalFrame was never assigned, because the program is created only in its
        // setter.
        texture2dProgram!!.release()
        glEncoder.done()
    }
}
