/*
 * Keeps the editing state of one template as a process-wide singleton: the TemplateModel, the
 * scene being edited (mScene) and a snapshot string used to detect changes. createNewModel or
 * setTemplateData must run first, because most members read the lateinit mTemplateModel or mScene
 * and throw if they are unset. Scene operations edit the model's scene list in place, and sprite
 * operations act on whichever scene mScene points to. The top-level helpers build new scenes, and
 * they also rewrite indices, durations, sorting and outward boxes when a model is converted for or
 * read from iOS.
 */
package com.jalvetec.laihuabase.creative

import com.google.gson.GsonBuilder
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Background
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
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import kotlin.math.sqrt

object SceneEntitySetMgr {
    lateinit var mTemplateModel: TemplateModel
    /**
     * Only createNewModel, setTemplateData (when the model has scenes) and setCurrentScene assign
     * mScene; removing or swapping scenes does not move it.
     */
    lateinit var mScene: Scene

    private val TAG = this.javaClass.simpleName

    /**
     * Only mTemplateModel is checked; mScene can still be unset after setTemplateData receives a
     * model with no scenes.
     */
    fun isInitlization() = this::mTemplateModel.isInitialized

    /**
     * serializeSpecialFloatingPointValues lets NaN or infinite float fields be written out, where
     * Gson would otherwise throw IllegalArgumentException.
     */
    val mGson = GsonBuilder().serializeSpecialFloatingPointValues().create()

    /**
     * Baseline compared by isTemplateJsonChanged; an empty value means no baseline has been taken
     * yet.
     */
    private var mLastTemplateJson = ""
    var styleId = 0

    var isFromTemplate = false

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
        // newScene reads its index from SceneEntitySetMgr.mTemplateModel, so the model must be
        // assigned above before this call; the first scene gets index 0.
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
        // The baseline is taken with isUseGson false (the toString form), so it matches later
        // checks made with the same flag.
        mLastTemplateJson = getTemplateModelJson(false)
        // With an empty scene list, mScene keeps its previous value.
        if (mTemplateModel.scenes.size > 0) {
            mScene = mTemplateModel.scenes[0]
        }
    }

    fun getResolution(optimized: String): Resolution {
        // Vertical is 9:16 inside the screen width minus a 92dp margin; for example, a 1080px
        // screen with a 276px margin gives 804 x about 1429.3. Otherwise the canvas is 16:9 at
        // full width, so 1080 gives 1080 x 607.5.
        return if (optimized == ValueOf.TemplateOptimized.vertical) {
            val width = (ViewUtils.screenWidth - ViewUtils.dip2px(92f)).toFloat()
            val height = width * 16 / 9
            Resolution(width, height)
        } else {
            val width = ViewUtils.screenWidth.toFloat()
            val height = width * 9 / 16
            Resolution(width, height)

        }
    }

    /**
     * 所有场景的总时长
     */
    fun getTotalTime(): Float {
        // Sums the stored scene durations; with no scenes the result is 0.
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
        // Each sprite's span is enter + stay + exit, with a missing effect counted as 0. For
        // example, 1 + 3 + 0.5 gives 4.5, and the largest span wins. An empty scene yields 0.
        var maxTime = 0f
        val scene = mScene
        val sprites = scene.sprites
        for (sprite in sprites) {
            val time = sprite.enterEffect?.duration ?: 0f
            val stay = sprite.stayEffect.duration
            val out = sprite.exitEffect?.duration ?: 0f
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
        // A zero result, from no sprites or all-zero durations, falls back to the default scene
        // time.
        return if (maxTime != 0f) {
            maxTime
        } else {
            ValueOf.TemplateDefault.scenesDefaultTime
        }

    }

    fun setCurrentScene(position: Int) {
        // Throws IndexOutOfBoundsException for a position outside the scene list.
        mScene = mTemplateModel.scenes[position]
    }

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
        // Exchanges the two entries without shifting the ones between them, so [A,B,C] swapped 0
        // and 2 becomes [C,B,A]. The scenes' own index fields are not updated.
        Collections.swap(mTemplateModel.scenes, fromPosition, toPosition)
        return true
    }

    fun removeScene(position: Int) {
        // mScene is not reassigned here, so the caller must pick the scene that becomes current.
        mTemplateModel.scenes.removeAtSafe(position)
    }

    fun addScene(scene: Scene, position: Int): Boolean {
        // position equal to the size is accepted and appends the scene.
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
        // The copy gets a fresh sceneId and index + 1 and is inserted right after the source; the
        // index fields of later scenes are left as they are.
        val scene = mTemplateModel.scenes[position]
        val newSprites = arrayListOf<Sprite>()
        scene.sprites.forEach {
            // Each branch calls its own type's copy so that localData is replaced by a deepCopy. A
            // sprite of any type not listed maps to null and is left out of the duplicate scene.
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
        return addScene(newScene, position + 1)
    }


    fun getCurSceneElements(position: Int): Sprite {
        // Throws for an index outside the current scene's sprite list.
        return mScene.sprites[position]
    }

    fun getCurMaterialElements(): Sprite? {
        // Uses the first selected sprite; selectedIndex returns -1 when none is selected.
        val index = mScene.selectedIndex()
        if (index != -1) {
            return mScene.sprites[index]
        }
        return null
    }

    fun checkScenesCountLimit(): Boolean {
        // True once the count reaches the maximum, so no further scene should be added.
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
        // A null sound list counts as having no recording; only the first match is needed.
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

    /**
     * Returns the first background-type entry even when several exist.
     */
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
        // Removing through the iterator deletes every background entry during the walk without a
        // ConcurrentModificationException; a null list is a no-op.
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
        // A "none" animation gets zero duration; any other type gets the default enter animation
        // time.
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
        // An empty baseline adopts the current JSON and reports no change. Each reported change
        // also replaces the baseline, so two calls with no edit between them return true and then
        // false.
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
        // The marker never equals a generated JSON string, so the next check reports a change and
        // stores the real JSON.
        mLastTemplateJson = "reset"
    }

    fun resetTemplateJsonChanged() {
        // Clearing the baseline makes the next check adopt the current state and report it
        // unchanged.
        mLastTemplateJson = ""
    }

    /**
     * 判断是否是竖屏模板
     */
    fun isVertical(): Boolean {
        // Before any model exists, the layout is treated as vertical.
        return if (this::mTemplateModel.isInitialized) {
            ValueOf.TemplateOptimized.vertical == mTemplateModel.optimized
        } else {
            true
        }
    }

    inline fun addSprite(sprite: Sprite, index: Int = -1) {
        val sprites = mScene.sprites
        // An index from 0 to size inserts at that spot, so with 3 sprites, index 3 appends. The
        // default -1, or any other out-of-range value such as 5, also appends.
        if (index in 0..sprites.size) {
            sprites.add(index, sprite)
        } else {
            mScene.sprites.add(sprite)
        }

    }

    val currentSprite
        /**
         * The JVM getter name is selectedSprite; the property gives the first sprite in mScene
         * whose localData is selected, or null.
         */
        @JvmName("selectedSprite")
        inline get() = mScene.sprites.firstOrNull { it.localData.isSelect }

    fun getCurrentSprite() = currentSprite

    fun isSelected() = mScene.sprites.any { it.localData.isSelect }

    /**
     * Whether the current scene holds a video.
     */
    fun hasVideoSprite() = mScene.sprites.any { it is VideoSprite }

    /**
     * Clears selection only in the current scene; sprites in other scenes keep their flags.
     */
    fun clearSelectedSprite() {
        mScene.sprites.forEach {
            it.localData.isSelect = false
        }
    }


}

/**
 *    desc: 模板的数据结构管理类
 */

fun TemplateModel.addScene() {
    // The new scene's index comes from getSceneIndex, which counts scenes in
    // SceneEntitySetMgr.mTemplateModel rather than in this receiver.
    scenes.add(newScene())
}

/**
 * Total sprite count across all scenes; getChildCount below computes the same total.
 */
val TemplateModel.spritesCount: Int
    get() {
        var num = 0
        scenes.forEach { scene ->
            num += scene.sprites.size
        }
        return num
    }

fun TemplateModel.addScene(position: Int): Boolean {
    // position equal to scenes.size is allowed and appends the scene.
    if (position < 0 || position > scenes.size) return false
    scenes.add(position, newScene())
    return true
}

fun TemplateModel.getChildCount(): Int {
    var childCount = 0
    scenes.forEach {
        childCount += it.sprites.size
    }
    return childCount
}

private fun newScene(): Scene {
    // The background and the scene each get a random UUID. The background is sized to the screen,
    // and the scene starts with an empty sprite list and two "none" effects of 0.5.
    val bgIdStr = UUID.randomUUID().toString()
    val bg = Background(
            bgIdStr,
            "", 1, 1,
            ValueOf.TemplateDefault.backgroundColor,
            ViewUtils.screenWidth,
            ViewUtils.screenHeight
    )
    return Scene(
            UUID.randomUUID().toString(),
            getSceneIndex(),
            bg,
            null,
            10f,
            ArrayList(),
            TransformEffect(ValueOf.ElementsAniType.none, 0.5f),
            TransformEffect(ValueOf.ElementsAniType.none, 0.5f)
    )
}

/**
 * The return inside the inline forEachIndexed leaves the whole function at the first selected
 * sprite; -1 means no sprite is selected.
 */
fun Scene.selectedIndex(): Int {
    var selectedIndex = -1
    sprites.forEachIndexed { index, any ->
        if (any.localData.isSelect) {
            selectedIndex = index
            return selectedIndex
        }
    }
    return selectedIndex
}

fun getSceneIndex(): Int {
    // Equals the current scene count, so a scene appended next gets an index equal to its
    // position; the singleton's model must be initialized.
    return SceneEntitySetMgr.mTemplateModel.scenes.size
}

/**
 * 转换为iOS使用的模板数据：
 * 场景按顺序写入index，入场效果不为无时入场时长设为1s；
 * 元素按顺序写入zIndex，文字元素的入场时长取文字绘制时长，入场效果为write或type时停留效果改为无
 * */
fun adapterTemplateToiOS(templateModel: TemplateModel) {
    // Scene indices are rewritten from list order, and every enter effect other than "none" gets a
    // duration of 1.
    templateModel.scenes.forEachIndexed { sceneIndex, scene ->
        scene.index = sceneIndex
        scene.enterEffect.run {
            if (type != ValueOf.ElementsAniType.none) {
                duration = 1f
            }
        }

        // zIndex follows list order, so the first sprite is drawn at 0. A text sprite's enter
        // duration becomes its text draw time; a null enterEffect is skipped by the safe call.
        scene.sprites.forEachIndexed { index, any ->
            any.zIndex = index
            if (any is TextSprite) {
                any.enterEffect?.duration = any.localData.textDrawTime
                if (any.enterEffect?.type == ValueOf.ElementsAniType.write ||
                        any.enterEffect?.type == ValueOf.ElementsAniType.type) {
                    //入场效果为write或type时,停留效果改为无
                    any.stayEffect.type = ValueOf.ElementsAniType.none
                }
            }
        }
    }
}

/**
 * 从iOS读取的模板数据中视频背景,需要把视频大小设置为和分辨率大小一致
 * iOS读取模板时需要根据index,来排序以便在imageview setData时能够排序好sprites
 * */
fun adapterTemplateFromiOS(templateModel: TemplateModel) {
    val scenes = templateModel.scenes
    if (scenes.size > 1) {
        // Both sorts use sortWith, which is stable, so scenes or sprites with equal index or
        // zIndex keep their stored order.
        scenes.sortWith { o1, o2 ->
            o1.index.compareTo(o2.index)
        }
    }
    scenes.forEachIndexed { _, value ->
        value.background?.run {
            if (fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
                // Resolution floats are truncated by toInt, so a height of 607.5 becomes 607.
                this.width = templateModel.resolution.width.toInt()
                this.height = templateModel.resolution.height.toInt()
            }
        }
        if (value.sprites.size > 1) {
            value.sprites.sortWith { o1, o2 ->
                o1.zIndex.compareTo(o2.zIndex)
            }
        }
    }
}

fun calculateOutwardAndStayDuration(templateModel: TemplateModel) {
    templateModel.scenes.forEachIndexed { _, scene ->
        scene.sprites.forEachIndexed { _, sprite ->

            val localData = sprite.localData
            //顺时针
            val matrixCW = FloatArray(9)
            // Fills the 3x3 matrix values row by row: indices 0,1,2 are the first row and 3,4,5
            // the second.
            localData.matrix.getValues(matrixCW)
            val rightTopVertexPosition = FloatArray(2)
            MatrixUtils.getLeftTopVertex(rightTopVertexPosition, localData.matrix)
            // Maps the viewbox corner (width, height) through the matrix. The centre is the
            // midpoint between this point and the vertex returned by getLeftTopVertex.
            val leftBottomVertexPosition = floatArrayOf(
                    matrixCW[0] * localData.viewbox.width() + matrixCW[1] * localData.viewbox.height() + matrixCW[2],
                    matrixCW[3] * localData.viewbox.width() + matrixCW[4] * localData.viewbox.height() + matrixCW[5]
            )
            val centerVertexPosition = floatArrayOf(
                    (rightTopVertexPosition[0] + leftBottomVertexPosition[0]) / 2f,
                    (rightTopVertexPosition[1] + leftBottomVertexPosition[1]) / 2f
            )
            // Column lengths give the scale factors with any rotation removed; for example, scale
            // 2 with no rotation gives m0 = 2 and m3 = 0, so scaleX is 2, and a 100x50 viewbox
            // becomes 200x100.
            val mScaleX = sqrt(matrixCW[0] * matrixCW[0] + matrixCW[3] * matrixCW[3])
            val mScaleY = sqrt(matrixCW[4] * matrixCW[4] + matrixCW[1] * matrixCW[1])
            val w = localData.viewbox.width() * mScaleX
            val h = localData.viewbox.height() * mScaleY
            // atan2(m1, m0) in degrees, rounded and negated; a 90° rotation has m0 = 0 and m1 =
            // -1, so atan2 gives -90 and the stored rotation is 90.
            val rotateWithCircle = -Math.round(Math.atan2(matrixCW[1].toDouble(), matrixCW[0].toDouble()) * 180f / Math.PI).toFloat()
            sprite.outward.run {
                width = w
                height = h
                // The outward box is the unrotated size centred on the transformed centre, with
                // the rotation kept in a separate field.
                x = centerVertexPosition[0] - w / 2f
                y = centerVertexPosition[1] - h / 2f
                rotation = rotateWithCircle
            }
            // Stay is what remains of the sprite's time span after its enter and exit effects; for
            // example, end 5, start 1, enter 1 and exit 0.5 give 2.5.
            sprite.stayEffect.duration = localData.endTime - sprite.startTime -
                    (sprite.enterEffect?.duration ?: 0f) - (sprite.exitEffect?.duration ?: 0f)
        }
    }
}
