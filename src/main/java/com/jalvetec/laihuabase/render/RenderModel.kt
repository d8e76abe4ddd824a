/*
 * Carries what one render job needs (paths, template, ids and flags) and derives the output frame
 * size from the template's orientation.
 */
package com.jalvetec.laihuabase.render

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.TemplateModel

/**
 * videoDuration is mutable because the render job replaces it with the computed render duration
 * before encoding frames.
 */
data class RenderModel(
    val title: String,
    val renderPath: String,
    val coverPath: String,
    val tempFolder: String,
    val model: TemplateModel,
    var videoDuration: Long,
    val videoId: String,
    var titleDuration: Float = 0F,
    val removeWaterMask: Boolean = false,
    val userName: String
) {

    companion object {
        const val VIDEO_WIDTH = 720
        const val VIDEO_HEIGHT = 1280
        val fps = 25
    }

}

// Horizontal templates swap the portrait video dimensions
val RenderModel.width: Int
    get() {
        return if (model.optimized == ValueOf.TemplateOptimized.horizontal) {
            RenderModel.VIDEO_HEIGHT
        } else {
            RenderModel.VIDEO_WIDTH
        }
    }

/**
 * Mirrors width: a horizontal template gives 1280x720, and any other gives 720x1280.
 */
val RenderModel.height: Int
    get() {
        return if (model.optimized == ValueOf.TemplateOptimized.horizontal) {
            RenderModel.VIDEO_WIDTH
        } else {
            RenderModel.VIDEO_HEIGHT
        }
    }
