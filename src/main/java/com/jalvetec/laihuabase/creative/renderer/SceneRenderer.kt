/*
 * Draws one scene onto a Canvas at a given time. It draws the optional background first, then one
 * SpriteRenderer per sprite in scene order, all inside a save/restore that applies a global matrix
 * and clips to the template resolution. The global matrix and canvas scale live in the companion
 * object, so every instance shares them, and each render pass rebuilds them before drawing. The
 * preload methods merge background and sprite loads into one Completable. updateInfo resyncs
 * renderers after the sprite list changes, and release frees them along with the cached
 * enter-effect Lottie drawable.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.BackgroundDrawable
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.generateAlpha
import com.jalvetec.laihuabase.model.getLottieId
import com.jalvetec.laihuabase.model.isLottieTransform
import com.orhanobut.logger.Logger
import io.reactivex.Completable

class SceneRenderer(val scene: Scene) {
    private var backgroundDrawable: BackgroundDrawable? = null
    /**
     * Scene length in milliseconds, taken from scene.duration in seconds; for example, 2.5 becomes
     * 2500.
     */
    val sceneDuration: Int
    /**
     * Built on first access with one renderer per sprite in scene order, clamping each sprite's
     * end time first; updateInfo later refills this same list in place.
     */
    private val renderList: ArrayList<SpriteRenderer> by lazy {
        ArrayList<SpriteRenderer>().apply {
            scene.sprites.forEach {
                fixSpriteTime(it)
                add(SpriteRenderer(it))
            }
        }
    }
    /**
     * Cached enter-effect animation, filled on demand by getLottieDrawable.
     */
    private var enterLottieDrawable: LottieDrawable? = null

    init {
        scene.background?.let {
            backgroundDrawable = BackgroundDrawable(it)
        }
        sceneDuration = (scene.duration * 1000).toInt()
    }

    fun cleanBackgroundDrawable() {
        backgroundDrawable?.release()
        backgroundDrawable = null
    }

    /**
     *  特殊处理下，如果有素材的结束时间大于当前scene的时间，那么，把它的时间改为scene的时间
     *  这里其实是收敛模板的错误数据，所以有可能模板还是存在有问题的
     */
    private fun fixSpriteTime(sprite: Sprite) {
        // Both values are in the scene's seconds, so a sprite ending at 6 in a 5 second scene is
        // cut to 5.
        if (sprite.localData.endTime > scene.duration) {
            sprite.localData.endTime = scene.duration
        }
    }

    /**
     * @param globalAlphaRatio 1.0 为满格, 0 完全透明
     */
    fun render(sceneTime: Int, canvas: Canvas, matrix: Matrix? = null, globalAlphaRatio: Float = 1.0f) {
        // Must run first, because it refreshes the shared globalMatrix that the concat and the
        // sprite renders below read.
        initGlobalMatrix(matrix, canvas)
        canvas.save()
        canvas.concat(globalMatrix)    //把当前场景的视口限制起来
        // The same alpha goes to the background and to every sprite, so the whole scene fades
        // together.
        val generateAlpha = generateAlpha(globalAlphaRatio)
        // The clip is set after the concat, so it is in template units and hides anything drawn
        // outside the resolution.
        canvas.clipRect(0f, 0f, SceneEntitySetMgr.mTemplateModel.resolution.width, SceneEntitySetMgr.mTemplateModel.resolution.height)
        backgroundDrawable?.let {
            it.setAlpha(generateAlpha)
            it.render(sceneTime, canvas, matrix)
        }
        renderList.forEach {
            it.globalAlphaValue = generateAlpha
            it.render(sceneTime, canvas, globalMatrix)
        }
        canvas.restore()
    }

    fun render(progress: Float, canvas: Canvas, matrix: Matrix? = null, globalAlphaRatio: Float = 1.0f) {
        // Converts a 0 to 1 fraction to milliseconds; with sceneDuration 4000, progress 0.5
        // renders at 2000.
        render(Math.round(sceneDuration * progress), canvas, matrix, globalAlphaRatio)
    }

    /**
     * Draws the scene's finished look with no timing: the cached background bitmap, then the
     * background fully opaque at time 0, then each sprite at progress 1.0.
     */
    fun renderStatic(canvas: Canvas) {
        initGlobalMatrix(null, canvas)
        canvas.save()
        canvas.concat(globalMatrix)
        renderBackgroundCache(canvas)
        backgroundDrawable?.let {
            it.setAlpha(255)
            it.render(0, canvas, globalMatrix)
        }
        renderList.forEach {
            it.render(1.0f, canvas, globalMatrix)
        }
        canvas.restore()

    }

    fun renderBackgroundCache(canvas: Canvas){
        // A scene whose background was removed also drops any drawable kept from before.
        if(scene.background == null){
            cleanBackgroundDrawable()
        }
        scene.background?.let {
            it.url?.let { url ->
                val bitmap = LhBitmapManager.getBitmap(url, false)
                // The bitmap is drawn only when the manager returns a valid one, so an image that
                // is not loaded yet leaves this layer empty.
                if (ImageUtils.isValidateBitmap(bitmap)) {
                    canvas.drawBitmap(bitmap!!, 0f, 0f, null)
                }
            }
        }
    }

    fun preLoadStatic(): Completable {
        var completable = Completable.complete()
        backgroundDrawable?.let {
            // mergeWith runs all sources together and completes only after every one has
            // completed; an error from any source ends the merge with that error.
            completable = completable.mergeWith(it.preLoad(0, true))
        }
        renderList.forEach {
            completable = completable.mergeWith(it.preLoadAllSprite())
        }
        return completable
    }

    fun preLoad(sceneTime: Int, staticMode: Boolean = false): Completable {
        var completable = Completable.complete()
        backgroundDrawable?.let {
            completable = completable.mergeWith(it.preLoad(sceneTime, staticMode))
        }
        renderList.forEach {
            completable = completable.mergeWith(it.preLoad(sceneTime, staticMode))
        }
        return completable
    }

    fun updateInfo() {
        if(scene.background == null){
            cleanBackgroundDrawable()
        }
        scene.background?.let {
            backgroundDrawable = BackgroundDrawable(it)
        }
        //对之前的修排序
        val cache = hashMapOf<Sprite, SpriteRenderer>()
        // Existing renderers are indexed by sprite, so sprites still in the scene reuse their
        // renderer instead of getting a new one.
        renderList.forEach {
            cache[it.sprite] = it
        }
        renderList.clear()
        // The list is refilled in the scene's current sprite order; because entries are removed
        // from the map, a sprite listed twice reuses its old renderer once and gets a new one the
        // second time.
        scene.sprites.forEach {
            fixSpriteTime(it)
            val have = cache.remove(it)
            if (have != null) {
                have.updateInfo()
                renderList.add(have)
            } else {
                renderList.add(SpriteRenderer(it))
            }
        }
        // 释放不再使用的渲染器
        cache.values.forEach {
            it.release()
        }
    }

    fun release() {
        backgroundDrawable?.release()
        renderList.forEach {
            it.release()
        }
        // Only the reference is dropped, so a later getLottieDrawable call loads the composition
        // again.
        enterLottieDrawable = null
    }

    fun getLottieDrawable(): LottieDrawable? {
        if (enterLottieDrawable == null) {
            tryPreloadEnterLottieDrawable()
        }
        // This is null when the enter effect is not a Lottie transform or the composition fails to
        // load.
        return enterLottieDrawable
    }

    /**
     * Loads the composition synchronously on the calling thread; a failed load leaves the field
     * null, so the next call tries again.
     */
    private fun tryPreloadEnterLottieDrawable() {
        if (!scene.enterEffect.type.isLottieTransform()) return
        if (enterLottieDrawable != null) return
        val result = LottieCompositionFactory.fromRawResSync(Injection.appInject.application, scene.enterEffect.type.getLottieId())
        val value = result.value
        if (value != null) {
            val drawable = LottieDrawable()
            drawable.composition = value
            // Fits the composition to the template by the smaller ratio, then multiplies by the
            // canvas scale; for example, a 540x960 composition in a 1080x1920 template gives
            // ratios 2 and 2, so 2.
            val scaleW = SceneEntitySetMgr.mTemplateModel.resolution.width / value.bounds.width()
            val scaleH = SceneEntitySetMgr.mTemplateModel.resolution.height / value.bounds.height()
            val min = Math.min(scaleW, scaleH)
            val scale = if (scale == 0f) 1f else scale
            drawable.scale = min * scale
            enterLottieDrawable = drawable
        }
    }

    companion object {
        /**
         * Shared by all instances and reassigned by each initGlobalMatrix call; because it is
         * lateinit, reading it before any render or renderStatic throws.
         */
        private lateinit var globalMatrix: Matrix
        /**
         * Last canvas width and resolution width seen; scale is recomputed and logged only when
         * either of them changes.
         */
        private var tempCanvasWidth = 0
        private var tempResolutionWidth = 0f
        var scale: Float = 1f
            private set
        /**
         * One matrix is reused for every call, so globalMatrix is always this same object and only
         * its contents change between renders.
         */
        private val tempMatrix = Matrix()

        private fun initGlobalMatrix(matrix: Matrix?, canvas: Canvas){
            val resolutionWidth = SceneEntitySetMgr.mTemplateModel.resolution.width.toFloat()
            if (tempCanvasWidth != canvas.width || tempResolutionWidth != resolutionWidth) {
                tempCanvasWidth = canvas.width
                tempResolutionWidth = resolutionWidth
                // Maps template units to canvas pixels using width only; a 540 px canvas with a
                // 1080 wide template gives 0.5.
                scale = canvas.width * 1f / resolutionWidth
                Logger.t("SceneRenderer").d("canvas width ${canvas.width} scale ${scale}")
            }
            // Without a caller matrix the result is the scale alone; with one, the caller's
            // transform applies first and the scale after it.
            if (matrix == null) {
                globalMatrix = tempMatrix.apply {
                    reset()
                    postScale(scale, scale)
                }
            } else {
                globalMatrix = tempMatrix.apply {
                    set(matrix)
                    postScale(scale, scale)
                }
            }
        }

    }
}
