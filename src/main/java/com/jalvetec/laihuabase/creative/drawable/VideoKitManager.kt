/*
 * Keeps one VideoKit for each url and progress pair in a map. A kit is built from the url on the
 * first request and the cached kit is returned after that; for example, url a.mp4 at progress 0.5
 * uses the key a.mp4-p0.5.
 */
package com.jalvetec.laihuabase.creative.drawable

import com.belrelia.mediakit.VideoKit

import java.util.LinkedHashMap

object VideoKitManager {

    private val videoCache = LinkedHashMap<String, VideoKit>()

    fun getKit(url: String, progress: Float): VideoKit {
        val key = key(url, progress)
        var kit = videoCache[key]
        if (kit == null) {
            kit = newKit(url)
        }
        videoCache[key] = kit
        return kit
    }

    private fun newKit(url: String): VideoKit {
        return VideoKit(url)
    }

    private fun key(url: String, progress: Float): String {
        return "$url-p$progress"
    }
}
