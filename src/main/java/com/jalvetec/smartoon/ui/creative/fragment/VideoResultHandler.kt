/*
 * Adds a chosen video to the creative fragment and transcodes it with FFmpeg when needed. It shows
 * a loading dialog and maps the input to a cache path. The dimensions of the file at that path
 * decide whether to transcode. If not, a sprite is built from the input right away; otherwise
 * VideoCommandListener finishes once FFmpeg reports back.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.videoDimension
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import java.io.File
import java.util.UUID

internal class VideoResultHandler(internal val fragment: CreativeFragment) :
    (String) -> Unit {
    override fun invoke(it: String) = fragment.run {
        showLoadingDialog("video processing", false)
        toastS("video processing，please be patient")
        val path = CacheMgr.getFileLocalFilePath(it)
        //判断是否有需要转码
        var needTrans: Boolean
        try {
            val videoSize = videoDimension(path)
            // A zero width or height, or any exception from videoDimension, sets needTrans; for
            // example (0, 720) gives true.
            needTrans = !(videoSize.first != 0 && videoSize.second != 0)
        } catch (e: Exception) {
            e.printStackTrace()
            needTrans = true
        }
        // The sprite is built directly only if the dimensions are valid and the two files differ
        // in length; equal lengths go to FFmpeg.
        if (!needTrans && File(it).length() != File(path).length()) {
            hideLoadingDialog()
            val videoSprite = SpriteFactory.createSprite(it)
                .createSprite(
                    it,
                    ValueOf.ElementFileType.VIDEO.type,
                    UUID.randomUUID().toString(),
                    ValueOf.ElementFileType.VIDEO.materialType, true
                )
            editCallback.changeMaterial(videoSprite)
        } else {
            // -y overwrites path, and the output is encoded with libx264 at 2000k bitrate and 24
            // frames per second.
            val cmd = arrayOf(
                "-y",
                "-i",
                it,
                "-vcodec",
                "libx264",
                "-b:v",
                "2000k",
                "-r",
                "24",
                path
            )
            FFmpegKit.execCommand(cmd, VideoCommandListener(this@VideoResultHandler, it))
        }
    }
}
