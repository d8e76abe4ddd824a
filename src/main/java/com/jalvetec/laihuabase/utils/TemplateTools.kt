/*
 * Downloads everything a template needs for local playback into the CacheMgr cache, and separately
 * renders a scene frame as a cover bitmap. downloadFiles first converts a UWP-produced template in
 * place, then fetches several kinds of media: template and scene sounds, scene backgrounds, hand
 * images on transitions and the media of each sprite type it handles. A URL is fetched only when
 * no file exists yet at its cache path. Downloads use synchronous OkHttp calls, so downloadFiles
 * blocks the calling thread until every file has been tried.
 */
package com.jalvetec.laihuabase.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.ElementsType
import com.jalvetec.laihuabase.creative.renderer.SceneRenderer
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.VideoSprite
import com.orhanobut.logger.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit

object TemplateTools {

    /**
     * Draws the frame at 80% of the scene's duration onto a white bitmap of the given resolution,
     * e.g. a 5-second scene is rendered at 4000 ms; returns null only when the new bitmap fails
     * validation.
     */
    fun createSceneDraftCover(model: Resolution, scene: Scene): Bitmap? {
        val bitmap = ImageUtils.createTransparentBitmap(model.width.toInt(), model.height.toInt())
        // Areas the scene leaves uncovered end up white rather than transparent.
        bitmap.eraseColor(Color.WHITE)
        if(!ImageUtils.isValidateBitmap(bitmap)) return null
        val canvas = Canvas(bitmap)
        val scenePlay = SceneRenderer(scene)
        // Waits at most 5 seconds for preloading; a timeout or load error is only printed, and
        // rendering still runs, possibly without some assets.
        try {
            scenePlay?.preLoad((1000 * scene.duration * 0.8f).toInt(), true)
                ?.blockingGet(5000, TimeUnit.MILLISECONDS)
        }catch (e: Exception){
            e.printStackTrace()
        }
        scenePlay?.render((1000 * scene.duration * 0.8f).toInt(), canvas)
        return bitmap
    }

    /**
     * Only acts when productionPlatform matches UWP ignoring case, and it ends by setting the
     * platform to android, so calling it again on the same model changes nothing.
     */
    private fun conversionUWPTemplate(model: TemplateModel) {
        if (model.productionPlatform.equals(ValueOf.Platform.UWP, true)) {
            Logger.t("TemplateTools").d("是UWP的模板，转换")
            // Every template-level sound is retyped as background music.
            model.sound?.forEach {
                it.type = ValueOf.SoundType.background
            }

            model.scenes.forEach { scene ->
                if (model.version.toFloat() == 4.1F && model.optimized == ValueOf.TemplateOptimized.vertical ) {
                    scene.sprites.forEach {sprite ->
                        sprite.outward.x -= 656.25f
                    }
                }
                // Only the first sound of each scene is kept, retyped as common and appended to
                // the template's list; the scene still holds it too, so downloadFiles sees that
                // URL twice, and the second pass is skipped once the file is cached.
                scene.sound?.run {
                    if (size > 0) {
                        this[0].let { sound ->
                            sound.type = ValueOf.SoundType.common
                            model.sound?.add(sound)
                        }
                    }
                }

                // Scene transitions whose type is not in transformAniTypeList fall back to none.
                scene.enterEffect?.run {
                    if (!ValueOf.TransformType.transformAniTypeList.contains(type)) {
                        type = ValueOf.TransformType.none

                    }
                }

                scene.exitEffect?.run {
                    if (!ValueOf.TransformType.transformAniTypeList.contains(type)) {
                        type = ValueOf.TransformType.none
                    }
                }

                // Sprite enter and exit animations are checked against elementsAniList in the same
                // way.
                scene.sprites?.forEach {
                    it.enterEffect?.run {
                        if (!ValueOf.ElementsAniType.elementsAniList.contains(type)) {
                            type = ValueOf.ElementsAniType.none
                        }
                    }

                    it.exitEffect?.run {
                        if (!ValueOf.ElementsAniType.elementsAniList.contains(type)) {
                            type = ValueOf.ElementsAniType.none
                        }
                    }
                }
            }
            model.productionPlatform = ValueOf.Platform.android
        }
    }

    /**
     * The conversion must run first so sound types are already background or common when they are
     * dispatched below; sounds of any other type are not downloaded. Failures are only logged, so
     * this returns normally even when files are missing.
     */
    fun downloadFiles(model: TemplateModel) {
        conversionUWPTemplate(model)
        val samples = model.scenes
        model.sound?.forEach {
            when (it.type) {
                ValueOf.SoundType.background -> {
                    downloadAudioFile(it.url)
                }
                ValueOf.SoundType.common -> {
                    downloadRecordFile(it.url)
                }
            }
        }
        for (sample in samples) {
            sample.sound?.forEach {
                when (it.type) {
                    ValueOf.SoundType.background -> {
                        downloadAudioFile(it.url)
                    }
                    ValueOf.SoundType.common -> {
                        downloadRecordFile(it.url)
                    }
                }

            }

            sample.background?.run {
                url?.let { downloadImageFile(it) }
            }

            // Scene effects are read without a null check; a hand image is fetched only when its
            // URL is non-empty.
            if (!sample.enterEffect.hand?.url.isNullOrEmpty()) {
                downloadImageFile(sample.enterEffect.hand?.url!!)
            }

            if (!sample.exitEffect.hand?.url.isNullOrEmpty()) {
                downloadImageFile(sample.exitEffect.hand?.url!!)
            }

            for (sp in sample.sprites) {
                if (!sp.enterEffect?.hand?.url.isNullOrEmpty()) {
                    downloadImageFile(sp.enterEffect?.hand?.url!!)
                }
                if (!sp.exitEffect?.hand?.url.isNullOrEmpty()) {
                    downloadImageFile(sp.exitEffect?.hand?.url!!)
                }

                // Both the type tag and the runtime class must match, so a sprite whose tag and
                // class disagree gets no media download here; svg and lottie files go through the
                // image path.
                when (sp.type) {
                    ElementsType.image -> {
                        if (sp is ImageSprite) {
                            downloadImageFile(sp.url)
                        }
                    }
                    ElementsType.svg -> {
                        if (sp is SvgSprite) {
                            downloadImageFile(sp.url)
                        }
                    }
                    ElementsType.lottie -> {
                        if (sp is LottieSprite) {
                            downloadImageFile(sp.url)
                        }
                    }
                    ElementsType.video -> {
                        if (sp is VideoSprite) {
                            downloadVideoFile(sp.url)
                        }
                    }
                    ElementsType.photoFrame -> {
                        if (sp is PhotoFrameSprite) {
                            downloadImageFile(sp.url)
                            // A photo frame needs both the frame image and, when present, its fill
                            // image.
                            sp.fillContent?.run {
                                downloadImageFile(this.url)
                            }
                        }
                    }
                    ElementsType.MODELLING , ElementsType.GIF -> {
                        if (sp is GifSprite) {
                            downloadImageFile(sp.url)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the cache path for the URL and downloads only when no regular file is there; the
     * helpers below repeat this, differing only in which CacheMgr path they use.
     */
    private fun downloadFile(url: String) {
        val localFilePath = CacheMgr.getFileLocalFilePath(url)
        if (!fileExists(localFilePath)) {
            if (downfile(getRealUrl(url), localFilePath)) {
                Logger.d(url + "文件下载完成")
            } else {
                Logger.d(url + "文件下载失败")
            }
        }
    }

    private fun downloadImageFile(url: String) {
        val localFilePath = CacheMgr.getFileLocalFilePath(url)
        if (!fileExists(localFilePath)) {
            if (downfile(getRealUrl(url), localFilePath)) {
                Logger.d(url + "文件下载完成")
            } else {
                Logger.d(url + "文件下载失败")
            }
        }
    }

    private fun downloadVideoFile(url: String) {
        val localFilePath = CacheMgr.getFileLocalFilePath(url)
        if (!fileExists(localFilePath)) {
            if (downfile(getRealUrl(url), localFilePath)) {
                Logger.d(url + "文件下载完成")
            } else {
                Logger.d(url + "文件下载失败")
            }
        }
    }

    /**
     * Background and recorded sounds both go to the audio path, so the same URL maps to one cached
     * file whichever type it has.
     */
    private fun downloadAudioFile(url: String) {
        val localFilePath = CacheMgr.getAudioFilePath(url)
        if (!fileExists(localFilePath)) {
            if (downfile(getRealUrl(url), localFilePath)) {
                Logger.d(url + "文件下载完成")
            } else {
                Logger.d(url + "文件下载失败")
            }
        }
    }

    private fun downloadRecordFile(url: String) {
        val localFilePath = CacheMgr.getAudioFilePath(url)
        if (!fileExists(localFilePath)) {
            if (downfile(getRealUrl(url), localFilePath)) {
                Logger.d(url + "文件下载完成")
            } else {
                Logger.d(url + "文件下载失败")
            }
        }
    }

    /**
     * isFile already requires the file to exist; a directory at the path counts as absent, so a
     * download is attempted.
     */
    private fun fileExists(filePath: String): Boolean {
        val file = File(filePath)
        return if (file.isFile && file.exists()) {
            true
        } else {
            false
        }
    }

    /**
     * Returns false for an empty URL or path, a non-2xx response or a missing body; network errors
     * from execute() are not caught and propagate out through downloadFiles.
     */
    private fun downfile(url: String, outFilePath: String): Boolean {
        if (FormatValidationTools.isEmpty(url) ||
            FormatValidationTools.isEmpty(outFilePath)
        )
            return false

        val client = OkHttpClient()

        val request: Request = Request.Builder().url(url).build()
        // A new client is built for each file and the call blocks until the response arrives.
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val outputStream = response.body()?.byteStream() ?: return false
            return FileTools.saveToFile(outputStream, outFilePath)
        }
        return false
    }
}
