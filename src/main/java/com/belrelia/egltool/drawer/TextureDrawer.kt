/*
 * Draws one texture with a Texture2dProgram of the chosen type, using the data last passed to
 * updateData.
 */
package com.belrelia.egltool.drawer

import com.belrelia.egltool.common.draw
import com.belrelia.egltool.gles.GlUtil
import com.belrelia.egltool.gles.Texture2dProgram
import java.nio.FloatBuffer

class TextureDrawer(val type: Texture2dProgram.ProgramType) : GLTextureDrawer {
    private lateinit var texture2dProgram: Texture2dProgram
    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var textureBuffer: FloatBuffer
    private var textureId: Int = -1
    private lateinit var transform: FloatArray
    private lateinit var mvpMatrix: FloatArray

    /**
     * Must be called before draw, because draw reads these lateinit fields. mvpMatrix defaults to
     * the identity matrix.
     */
    fun updateData(
        id: Int, transform: FloatArray, vertexBuffer: FloatBuffer,
        textureBuffer: FloatBuffer, mvpMatrix: FloatArray = GlUtil.IDENTITY_MATRIX
    ) {
        this.textureId = id
        this.transform = transform
        this.vertexBuffer = vertexBuffer
        this.textureBuffer = textureBuffer
        this.mvpMatrix = mvpMatrix
    }

    override fun init() {
        // The program is created here, so init must run before draw or onDestroy.
        texture2dProgram = Texture2dProgram(type)
    }

    override fun draw() {
        // Passes the program, matrices, buffers and texture id to the imported draw helper.
        draw(texture2dProgram, mvpMatrix, vertexBuffer, textureBuffer, textureId, transform)
    }

    override fun onDestroy() {
        texture2dProgram.release()
    }
}
