/*
 * Provides model helpers: resource URLs and duration text for media, lookup from enter transitions
 * to exit transitions, turning gestures into hands, local cache paths, and extracting sounds from
 * video sprites. The enter types are the translate, size, fade and swipe, and Lottie groups joined
 * into one array. effectTypeMap lazily pairs each enter type with its exit type. getLottieId picks
 * a raw animation by the current scene orientation. addSoundToList checks each video sprite's
 * cached file for an audio track before it appends a Sound timed in milliseconds.
 */
package com.jalvetec.laihuabase.model

import android.media.MediaExtractor
import android.media.MediaFormat
import com.android.laihuabase.R
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.api.UrlHelper

/**
 * Puts the UrlHelper resource base directly before url, with no separator added between them.
 */
fun MediaMaterial.fullUrl(): String = UrlHelper.getResourceUrl() + url

fun MediaMaterial.durationStr(): String {
    // Rounds to whole seconds first, so 59.6 becomes 60 and shows "01:00".
    val timeRound = Math.round(duration)
    val minute = timeRound / 60
    return "${timeStr(minute)}:${timeStr(timeRound - minute * 60)}"
}

private fun timeStr(time: Int): String = if (time < 10) "0$time" else "$time"

val translateEnterEffectType = arrayOf(
    ValueOf.ElementsAniType.leftIn,
    ValueOf.TransformType.upIn,
    ValueOf.TransformType.rightIn,
    ValueOf.TransformType.bottomIn
)

val sizeEffectType = arrayOf(
    ValueOf.TransformType.zoomIn,
    ValueOf.TransformType.zoomOut
)

val lottieEffectType = arrayOf(
    ValueOf.TransformType.poof,
    ValueOf.TransformType.whiteColorSmear,
    ValueOf.TransformType.spiralz,
    ValueOf.TransformType.roller,
    ValueOf.TransformType.hands,
    ValueOf.TransformType.clipboard,
    ValueOf.TransformType.pullDown,
)

/**
 * Holds every enter type; isEnterEffect and inToOutType both test membership against this array.
 */
val enterEffectType = translateEnterEffectType +
        sizeEffectType +
        arrayOf(
            ValueOf.TransformType.fadeIn,
            ValueOf.TransformType.swipe,
        ) +
        lottieEffectType


/**
 * A null effect counts as not an enter effect.
 */
val TransformEffect?.isEnterEffect: Boolean
    get() = this != null && enterEffectType.contains(this.type)


/**
 * Only enter types are accepted; anything else, such as LeftOut, throws IllegalArgumentException.
 */
fun String.inToOutType(): String =
    if (this in enterEffectType) {
        effectTypeMap[this]!!
    } else {
        throw IllegalArgumentException("Unknown enter type $this")
    }

fun String.isLottieTransform() = this in lottieEffectType

/**
 * The map is rebuilt on each call, so orientation is read at call time; a type outside the Lottie
 * group makes the !! throw.
 */
fun String.getLottieId(): Int {
    return hashMapOf(
        ValueOf.TransformType.whiteColorSmear to if (SceneEntitySetMgr.isVertical()) R.raw.white_ver else R.raw.white_hor,
        ValueOf.TransformType.poof to if (SceneEntitySetMgr.isVertical()) R.raw.poof_ver else R.raw.poof_hor,
        ValueOf.TransformType.spiralz to if (SceneEntitySetMgr.isVertical()) R.raw.spiralz_ver else R.raw.spiralz_hor,
        ValueOf.TransformType.roller to if (SceneEntitySetMgr.isVertical()) R.raw.roller_ver else R.raw.roller_hor,
        ValueOf.TransformType.hands to if (SceneEntitySetMgr.isVertical()) R.raw.hands_ver else R.raw.hands_hor,
        ValueOf.TransformType.clipboard to if (SceneEntitySetMgr.isVertical()) R.raw.clap_board_ver else R.raw.clap_board_hor,
        ValueOf.TransformType.pullDown to if (SceneEntitySetMgr.isVertical()) R.raw.pull_down_ver else R.raw.pull_down_hor,
    )[this]!!
}

/**
 * Built on first access and reused afterwards.
 */
private val effectTypeMap: Map<String, String> by lazy { effectTypeMapInit() }

/**
 * 每种进场转场对应的出场转场：平移和淡入对应反方向的退出，缩放互为出入，Lottie 转场和擦除用同一种
 */
private fun effectTypeMapInit(): Map<String, String> = hashMapOf(
    ValueOf.TransformType.leftIn to ValueOf.TransformType.LeftOut,
    ValueOf.TransformType.upIn to ValueOf.TransformType.UpOut,
    ValueOf.TransformType.rightIn to ValueOf.TransformType.RightOut,
    ValueOf.TransformType.bottomIn to ValueOf.TransformType.BottomOut,
    ValueOf.TransformType.zoomIn to ValueOf.TransformType.zoomOut,
    ValueOf.TransformType.zoomOut to ValueOf.TransformType.zoomIn,
    ValueOf.TransformType.fadeIn to ValueOf.TransformType.FadeOut,
    ValueOf.TransformType.swipe to ValueOf.TransformType.swipe
) + lottieEffectType.associateWith { it }


/**
 * A gesture is usable only with a non-blank id, url_1 and nibCoord_1; toHand depends on this check
 * before it uses !!.
 */
val GestureMaterial.isEmpty: Boolean
    get() {
        if (id.isBlank()) return true
        if (url_1.isNullOrBlank()) return true
        if (nibCoord_1.isNullOrBlank()) return true
        return false
    }

fun GestureMaterial.toHand(): Hand? {
    if (isEmpty) return null
    return Hand(coord.first, coord.second, id, url_1!!)
}

val GestureMaterial.coord: Pair<Float, Float>
    get() {
        // Expects "x,y"; for example, "12.5,40" gives (12.5, 40.0). Fewer than two parts or a
        // non-numeric part throws, and extra parts are ignored.
        val (x, y) = nibCoord_1!!.split(",").map(String::toFloat)
        return Pair(x, y)
    }

val VideoSprite.filePath: String
    get() = CacheMgr.getFileLocalFilePath(url)

val String.cachePath: String
    get() = CacheMgr.getFileLocalFilePath(this)

val String.cacheAudioPath: String
    get() = CacheMgr.getAudioFilePath(this)

/**
 * Times are in milliseconds and offset by sceneStartTime; only sprites with an audio track are
 * added.
 */
fun Scene.addSoundToList(list: ArrayList<Sound>, sceneStartTime: Int) {
    sprites.filterIsInstance<VideoSprite>()
        // 只保留包含音轨的视频
        .filter { videoSprite ->
            val extractor = MediaExtractor()
            // Reads the cached local copy, so the file must already exist there for setDataSource
            // to succeed.
            extractor.setDataSource(videoSprite.url.cachePath)
            val size = extractor.trackCount
            var hasAudio = false
            ArrayList<Int>().apply {
                for (i in 0 until size) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    if (mime.startsWith("audio/")) {
                        hasAudio = true
                    }
                    if (hasAudio) {
                        break
                    }
                    this.add(i)
                }
            }.also {
                // Frees the native extractor before the lambda returns hasAudio.
                extractor.release()
                return@filter hasAudio
            }
            hasAudio
        }
        .forEach {
            list.add(
                Sound(
                    resourceId = "",
                    url = it.url,
                    startTime = sceneStartTime + it.startTime.secToMills() + (it.enterEffect?.duration?.secToMills() ?: 0),
                    endTime = sceneStartTime + it.localData.endTime.secToMills() - (it.exitEffect?.duration?.secToMills() ?: 0),
                    type = ValueOf.SoundType.video,
                    title = "默认标题"
                )
            )
        }
}

val Sound.path: String
    get() {
        // Common sounds under MAIN_PATH are already local paths; other non-video sounds map into
        // the audio cache.
        return when(type) {
            ValueOf.SoundType.video -> url.cachePath
            ValueOf.SoundType.common ->
                if (url.startsWith(StorageConstants.MAIN_PATH)) url else url.cacheAudioPath
            else -> url.cacheAudioPath
        }
    }

fun generateAlpha(ratio: Float): Int {
    // Ratios of 0.95 or more snap to fully opaque: 0.96 gives 255, while 0.5 gives 127.
    val ratioAlpha = if(ratio >= 0.95f) 1f else ratio
    return (ratioAlpha * 255).toInt()
}

/**
 * Truncates toward zero, so 0.0009 s gives 0 ms.
 */
fun Float.secToMills(): Int = (this * 1000).toInt()
