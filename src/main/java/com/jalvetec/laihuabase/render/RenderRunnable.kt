/*
 * Runs one render job: it picks the title clip, prepares the decorator, encodes each frame in
 * order, then finishes and reports the result to the listener.
 */
package com.jalvetec.laihuabase.render

import com.jalvetec.laihuabase.constants.ValueOf

class RenderRunnable(val render: RenderDecorator, var listener: IRenderListener) : Runnable {

    override fun run() {
        listener.onRenderStart()
        var path: String? = null
        // When removeWaterMask is set, path stays null, and that null is passed to the header or
        // footer call.
        if (!render.renderModel.removeWaterMask) {
            if (render.renderModel.model.optimized == ValueOf.TemplateOptimized.vertical) {
                path = ValueOf.RESOURCE_PATH.VIDEO_TITLE_VERTICAL
            } else {
                path = ValueOf.RESOURCE_PATH.VIDEO_TITLE_HORIZONTAL
            }
        }
        // The title video plays first or last, as the audio delay in renderFinish expects.
        if (ValueOf.TemplateDefault.VIDEO_TITLE_IN_START) render.addHeaderVideo(path) else render.addFooterVideo(path)
        // If preparation fails, the run ends with code -802 and onRenderEnd is not called.
        if (!render.perpare()) {
            listener.onRenderFailure(-802)
            return
        }
        render.renderBefore()
        val totalFrame = render.frameCount
        // The encoder gets the frame total before any renderFrame call, so it is set here along
        // with the model's duration.
        render.render.encode.totalFrame = totalFrame
        render.renderModel.videoDuration = render.renderDuration

        for (i in 0 until totalFrame) {
            render.renderFrame(i)
        }

        var code = render.renderFinish()
        if (code == 0) {
            listener.onRenderEnd()
        } else {
            listener.onRenderFailure(code)
        }
    }
}
