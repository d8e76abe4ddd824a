/*
 * Reads GL frames back into Bitmaps through two pixel pack buffers that take turns.
 * bindPixelBuffer switches to the other buffer and starts a glReadPixels into it, shifting the
 * held times along. The fetch calls map a buffer and copy it into a new Bitmap. While a buffer is
 * bound, glReadPixels returns without waiting for the pixels to arrive, so fetching the old frame
 * reads a transfer that started one call earlier. Rows arrive in GL order, starting at the bottom
 * row.
 */
package com.belrelia.mediakit

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer

/**
 * Reads the drawn frames back through two pixel buffer objects: the newest frame and the one
 * before it, each with its presentation time (-1 while empty).
 */
class PBOFrameHolder(private val width: Int, private val height: Int) {
    /**
     * Four bytes per RGBA pixel, so 1280 x 720 gives 3,686,400 bytes per buffer.
     */
    private val size = width * height * 4
    private val buffers = IntArray(2)
    private var newIndex = 0
    var newFrameTime = -1L
        private set
    var oldFrameTime = -1L
        private set

    init {
        GLES30.glGenBuffers(2, buffers, 0)
        for (buffer in buffers) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer)
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ)
        }
        // Unbinding leaves later glReadPixels calls from other code writing to client memory
        // rather than into these buffers.
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
    }

    /** Starts reading the current frame buffer into a PBO; the frame held before becomes the old one. */
    fun bindPixelBuffer(presentationTimeUs: Long) {
        // newIndex starts at 0, so the first call writes buffers[1]. The second call writes
        // buffers[0], and buffers[1] then holds the old frame.
        newIndex = 1 - newIndex
        oldFrameTime = newFrameTime
        newFrameTime = presentationTimeUs
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffers[newIndex])
        GLES30.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0)
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
    }

    fun fetchNewFrame(): Bitmap = fetch(buffers[newIndex])

    fun fetchOldFrame(): Bitmap = fetch(buffers[1 - newIndex])

    private fun fetch(buffer: Int): Bitmap {
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffer)
        val pixels = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT) as ByteBuffer
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixels)
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
        return bitmap
    }

    fun reset() {
        newFrameTime = -1L
        oldFrameTime = -1L
    }

    fun destroy() {
        GLES30.glDeleteBuffers(2, buffers, 0)
        reset()
    }
}
