/*
 * Declares a contract for rendering GIF frames by index, exposing a duration and frame count;
 * setUp and render may throw GifEncodeException or IOException, renderStop and release only
 * IOException.
 */
package com.jalvetec.smartoon.ui.modelling.render

import com.jalvetec.gifkit.GifEncodeException
import java.io.IOException

interface IGifRender {
    val duration: Int

    val frameCount: Int

    @Throws(GifEncodeException::class, IOException::class)
    fun setUp()

    /**
     * @param frameIndex index of the frame to render
     */
    @Throws(GifEncodeException::class, IOException::class)
    fun render(frameIndex: Int)

    @Throws(IOException::class)
    fun renderStop()

    @Throws(IOException::class)
    fun release()
}
