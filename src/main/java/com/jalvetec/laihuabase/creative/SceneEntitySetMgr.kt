package com.jalvetec.laihuabase.creative

import com.google.gson.GsonBuilder
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.ChartSprite
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.deepCopy
import com.orhanobut.logger.Logger
import java.util.Collections
import java.util.UUID

object SceneEntitySetMgr {
    lateinit var mTemplateModel: TemplateModel
    lateinit var mScene: Scene

    private val TAG = this.javaClass.simpleName

    fun isInitlization() = this::mTemplateModel.isInitialized

    val mGson = GsonBuilder().serializeSpecialFloatingPointValues().create()

    private var mLastTemplateJson = ""
    var styleId = 0

    var isFromTemplate = false

    /**
     * The resolution default is computed from optimized when the caller omits it.
     */
    fun createNewModel(style: Int, isFromTemp: Boolean, optimized: String, resolution: Resolution = getResolution(optimized)) {
        SceneEntitySetMgr.styleId = style
        this.isFromTemplate = isFromTemp
        //创建一条内存对象
        mTemplateModel = TemplateModel(
            id = UUID.randomUUID().toString(),
            title = ValueOf.title,
            optimized = optimized,
            resolution = resolution
        )
        // The new model gets one scene so that scenes[0] below exists.
        mTemplateModel.addScene()
        mScene = mTemplateModel.scenes[0]
    }

    /**
     * 设置模板数据，isFromTemp需要判断是否是从模板创建的。
     * */
    fun setTemplateData(templateModel: TemplateModel, tId: Int = -1, isFromTemp: Boolean) {
        styleId = tId
        this.isFromTemplate = isFromTemp
        mTemplateModel = templateModel
        // The baseline is taken with toString, so change checks that pass true compare Gson output
        // against it and will report a change on the first call.
        mLastTemplateJson = getTemplateModelJson(false)
        // With an empty scene list mScene keeps the scene from the previous model.
        if (mTemplateModel.scenes.size > 0) {
            mScene = mTemplateModel.scenes[0]
        }
    }

    fun getResolution(optimized: String): Resolution {
        return if (optimized == ValueOf.TemplateOptimized.vertical) {
            // Vertical canvas is the screen width less 92dp, at 9:16; e.g. 1080px wide at density
            // 3 gives 804 by about 1429.3.
            val width = (ViewUtils.screenWidth - ViewUtils.dip2px(92f)).toFloat()
            val height = width * 16 / 9
            Resolution(width, height)
        } else {
            val width = ViewUtils.screenWidth.toFloat()
            // Otherwise the full screen width at 16:9; e.g. 1080 wide gives 607.5 high.
            val height = width * 9 / 16
            Resolution(width, height)

        }
    }

    /**
     * 所有场景的总时长
     */
    fun getTotalTime(): Float {
        var total = 0f
        for (scene in mTemplateModel.scenes) {
            total += scene.duration
        }
        return total
    }

    /**
    找到元素中入场动画停留时间以及出场动画时间最长的那一个，将其作为场景时间
     */
    fun getCurrentSceneTime(): Float {
        var maxTime = 0f
        val scene = mScene
        val sprites = scene.sprites
        for (sprite in sprites) {
            // A missing enter or exit effect counts as zero time.
            val time = sprite.enterEffect?.duration ?: 0f
            val stay = sprite.stayEffect.duration
            val out = sprite.exitEffect?.duration ?: 0f
            // The scene length is the longest enter+stay+exit over all sprites; an empty scene
            // yields 0.
            val total = time + stay + out
            if (total > maxTime) {
                maxTime = total
            }
        }
        Logger.t(TAG).d("当前场景共有%d个元素", scene.sprites.size)
        return maxTime
    }

    fun getMaterialStayTime(): Float {
        val maxTime = getCurrentSceneTime()
        // A zero length, from no sprites or all-zero durations, falls back to the default scene
        // time.
        return if (maxTime != 0f) {
            maxTime
        } else {
            ValueOf.TemplateDefault.scenesDefaultTime
        }

    }

    fun setCurrentScene(position: Int) {
        mScene = mTemplateModel.scenes[position]
    }

    /**
     * Both positions must be valid indexes; otherwise nothing moves and false is returned.
     */
    fun swapScene(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < 0 || toPosition < 0) {
            return false
        }
        if (fromPosition >= mTemplateModel.scenes.size) {
            return false
        }
        if (toPosition >= mTemplateModel.scenes.size) {
            return false
        }
        Collections.swap(mTemplateModel.scenes, fromPosition, toPosition)
        return true
    }

    fun removeScene(position: Int) {
        mTemplateModel.scenes.removeAtSafe(position)
    }

    fun addScene(scene: Scene, position: Int): Boolean {
        // position may equal the size, which appends.
        if (position < 0 || position > mTemplateModel.scenes.size) {
            return false
        }
        mTemplateModel.scenes.add(position, scene)
        return true
    }

    fun copyScene(position: Int): Boolean {
        if (position < 0 || position >= mTemplateModel.scenes.size) {
            return false
        }
        val scene = mTemplateModel.scenes[position]
        // Each copied sprite gets its own localData so edits to the copy do not touch the source
        // scene.
        val newSprites = arrayListOf<Sprite>()
        scene.sprites.forEach {
            val newSprite = when (it) {
                is TextSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is ImageSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is SvgSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is LottieSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is ChartSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is VideoSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is PhotoFrameSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                is GifSprite -> {
                    it.copy(localData = it.localData.deepCopy())
                }
                else -> {
                    null
                }
            }
            newSprite?.run { newSprites.add(this) }
        }
        val newScene = scene.copy(
            sceneId = UUID.randomUUID().toString(),
            index = scene.index + 1,
            sprites = newSprites
        )
        // The copy is placed directly after its source.
        return addScene(newScene, position + 1)
    }


    fun getCurSceneElements(position: Int): Sprite {
        return mScene.sprites[position]
    }

    fun getCurMaterialElements(): Sprite? {
        // Returns null when no sprite in the current scene is selected.
        val index = mScene.selectedIndex()
        if (index != -1) {
            return mScene.sprites[index]
        }
        return null
    }

    fun checkScenesCountLimit(): Boolean {
        // True once the count has reached the maximum, meaning no more scenes may be added.
        return mTemplateModel.scenes.size >= ValueOf.TemplateDefault.MaxScenesCount
    }

    fun getScenesCount(): Int {
        return mTemplateModel.scenes.size
    }

    fun getScenes(index: Int): Scene {
        return mTemplateModel.scenes[index]
    }

    /**
     * 判断是否有录音
     */
    fun hasRecord(): Boolean {
        // A null sound list means neither a recording nor music is present.
        mTemplateModel.sound?.forEach {
            if (it.type == ValueOf.SoundType.common) {
                return true
            }
        }
        return false
    }
    /**
     * 判断是否有背景音乐
     */
    fun hasMusic(): Boolean {
        mTemplateModel.sound?.forEach {
            if (it.type == ValueOf.SoundType.background) {
                return true
            }
        }
        return false
    }

    fun getMusicSound(): Sound? {
        mTemplateModel.sound?.forEach {
            if (it.type == ValueOf.SoundType.background) {
                return it
            }
        }
        return null
    }

    fun getRecordSound(): Sound? {
        mTemplateModel.sound?.forEach {
            if (it.type == ValueOf.SoundType.common) {
                return it
            }
        }
        return null
    }
    fun removeMusic() {
        // The iterator's remove is used so matching entries can be dropped during traversal; every
        // background entry goes, not just the first.
        val iterator = mTemplateModel.sound?.iterator()
        iterator?.apply {
            while (this.hasNext()){
                val next = this.next()
                if (next.type == ValueOf.SoundType.background) {
                    remove()
                }
            }
        }

    }

    /**
     * Removes every recording entry and returns the last one removed, or null when there was none.
     */
    fun removeRecord():Sound? {
        var removed: Sound? = null
        val iterator = mTemplateModel.sound?.iterator()
        iterator?.apply {
            while (this.hasNext()){
                val next = this.next()
                if (next.type == ValueOf.SoundType.common) {
                    remove()
                    removed = next
                }
            }
        }
        return removed
    }

    /**
     * 获取进出场动画的类型，时间
     */
    fun getDefaultTransformEffect(type: String): TransformEffect {
        val effect = TransformEffect(
            type = type,
            duration = if (type == ValueOf.ElementsAniType.none) 0f else ValueOf.TemplateDefault.enterAnimationTime
        )
        return effect
    }

    /**
     * @param isUseGson 是否使用Gson来生成json字符串
     */
    fun getTemplateModelJson(isUseGson: Boolean): String {
        return if (isUseGson) {
            mGson.toJson(mTemplateModel, TemplateModel::class.java)
        } else {
            mTemplateModel.toString()
        }
    }

    /**
     * 判断模板数据是否发生改变
     */
    fun isTemplateJsonChanged(isUseGson: Boolean): Boolean {
        val curJson = getTemplateModelJson(isUseGson)
        // The first call after an empty baseline only records the snapshot and reports no change;
        // later calls report a change once and then adopt the new snapshot as the baseline.
        return if (mLastTemplateJson.isNullOrEmpty()) {
            mLastTemplateJson = curJson
            false
        } else {
            if (curJson == mLastTemplateJson) {
                false
            } else {
                mLastTemplateJson = curJson
                true
            }
        }
    }

    // 使下一次isTemplateJsonChanged()判断为已改变
    fun resetLastTemplateJsonStatus() {
        // Any non-empty value that no real snapshot matches makes the next check compare unequal,
        // so it reports a change and stores the real snapshot.
        mLastTemplateJson = "reset"
    }

    fun resetTemplateJsonChanged() {
        // An empty baseline makes the next check record the snapshot silently and report no
        // change.
        mLastTemplateJson = ""
    }

    /**
     * 判断是否是竖屏模板
     */
    fun isVertical(): Boolean {
        // Before any model is set the template is treated as vertical.
        return if (this::mTemplateModel.isInitialized) {
            ValueOf.TemplateOptimized.vertical == mTemplateModel.optimized
        } else {
            true
        }
    }

    inline fun addSprite(sprite: Sprite, index: Int = -1) {
        val sprites = mScene.sprites
        // An index from 0 to the size inserts there; any other value, including the default -1,
        // appends.
        if (index in 0..sprites.size) {
            sprites.add(index, sprite)
        } else {
            mScene.sprites.add(sprite)
        }

    }

    val currentSprite
        /**
         * The first selected sprite, or null when none is selected.
         */
        @JvmName("selectedSprite")
        inline get() = mScene.sprites.firstOrNull { it.localData.isSelect }

    fun getCurrentSprite() = currentSprite

    fun isSelected() = mScene.sprites.any { it.localData.isSelect }

    /**
     * Whether the current scene holds a video.
     */
    fun hasVideoSprite() = mScene.sprites.any { it is VideoSprite }

    fun clearSelectedSprite() {
        mScene.sprites.forEach {
            it.localData.isSelect = false
        }
    }


}
