/*
 * Reports whether any codec on the device lists the MIME type mapped from a short codec name,
 * looked up in a fixed map whose only entry is "h264" to "video/avc".
 */
package com.jalvetec.framework.utils.video

import android.media.MediaCodecList

object MediaCodecSupportUtils {

    private val codecMap = mapOf("h264" to "video/avc")

    /**
     * 视频编码格式是否支持
     */
    fun isSupportCodec(codecName: String): Boolean {
        // ALL_CODECS covers encoders and decoders alike, so a match from either kind counts as
        // support.
        val mc = MediaCodecList(MediaCodecList.ALL_CODECS)
        var find = false
        val codecInfos = mc.codecInfos
        for (codecInfo in codecInfos) {
            val types = codecInfo.supportedTypes
            for (mime in types) {
                // The break leaves only the inner loop, so scanning goes on over the remaining
                // codecs, but find stays true once set.
                if (mime == findVideoCodecMime(codecName)) {
                    find = true
                    break
                }
            }
        }
        return find
    }

    private fun findVideoCodecMime(codecName: String): String? {
        return if (codecMap.containsKey(codecName)) codecMap.get(codecName) else ""
    }
}
