/*
 * Plays a template as a timeline of scenes, with a 1000-unit transition at each boundary whose
 * incoming scene has an enter effect. Reading duration fills startTimeList and startTime. render
 * and preLoad shift their time by startTime and ask calculateRenderInfo which scene holds it and
 * whether it is in an enter half, an exit half or neither. Transition frames go through
 * transformTypeMap, keyed by the incoming scene's enter type. calculateRenderInfo also preloads
 * the next scene and releases distant ones, tracked in loadedIndex.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.ArrayMap
import android.util.Size
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.isEnterEffect
import com.jalvetec.laihuabase.model.sizeEffectType
import com.jalvetec.laihuabase.model.translateEnterEffectType
import com.orhanobut.logger.Logger
import io.reactivex.Completable

/**
 * Whole transition length: half runs at the end of the outgoing scene and half at the start of the
 * incoming one.
 */
private const val SCENE_TRANSFORM_DURATION = 1000

private const val HALF_SCENE_TRANSFORM_DURATION = 500

class GlobalRenderer(val model: TemplateModel, private val initIndex: Int = -1) {
    /**
     * Set only inside the duration initializer; render and preLoad add it to the time they
     * receive.
     */
    var startTime = 0

    private val resolution = model.resolution

    /**
     * Keeps scenes with duration at least 1 and, when initIndex is given, only model positions up
     * to initIndex.
     */
    private val sceneRendererList by lazy {
        model.scenes.mapIndexedNotNull { index, scene ->
            if(scene.duration >= 1f && (initIndex == -1 || initIndex >= index)){
                scene
            }else{
                null
            }
        }.map {
            SceneRenderer(it)
        }
    }

    private val startTimeList = arrayListOf<Int>()

    /**
     * Must be read before render or preLoad, since only this fills startTimeList. Without
     * initIndex, durations 3000, 2000 and 4000 give starts 0, 3000 and 5000 and a total of 9000.
     * With initIndex 1 and two kept scenes, startTime becomes 3000 and duration is just 2000, so
     * render time 0 maps to internal time 3000.
     */
    val duration by lazy {
        startTimeList.clear()
        var duration = 0
        sceneRendererList.forEachIndexed { index, sceneRenderer ->
            startTimeList.add(duration)
            if (initIndex == -1 || initIndex > index){
                duration += sceneRenderer.sceneDuration
            }else if(initIndex == index) {
                startTime = duration
                duration = sceneRenderer.sceneDuration
            }
        }
        duration
    }

    /**
     * Shared by every transition; renderEnter and renderExit reset them before each use.
     */
    private val enterMatrix = Matrix()
    private val exitMatrix = Matrix()


    fun render(time: Int, canvas: Canvas){
        internalRender(time + startTime, canvas)
    }


    private fun internalRender(time: Int, canvas: Canvas){
        // Cleared first, so a time past the last scene shows plain white.
        canvas.drawColor(Color.WHITE)
        val renderInfo = calculateRenderInfo(time) ?: return
        //渲染最终画面
        when(renderInfo.renderType){
            SceneRenderType.Enter -> {
                // The enter half covers sceneTime 0..500, giving progress 0.5..1; sceneTime 250
                // gives 0.75. The current scene enters over the previous one.
                val progress = renderInfo.sceneTime * 1f / SCENE_TRANSFORM_DURATION + 0.5f
                Logger.t("cece").d("enter  ${progress}: ")
                renderTransform(progress, renderInfo.currentRenderer.scene.enterEffect.type, renderInfo.currentRenderer, renderInfo.otherRenderer!!, renderInfo.sceneTime, canvas)
            }
            SceneRenderType.Exit -> {
                // The exit half starts 500 before the scene ends, giving progress 0..0.5; with
                // sceneDuration 3000, sceneTime 2750 gives 0.25. The next scene's enter type picks
                // the effect, so the two halves form one transition from 0 to 1.
                val progress = (renderInfo.sceneTime - (renderInfo.currentRenderer.sceneDuration - HALF_SCENE_TRANSFORM_DURATION)) * 1f / SCENE_TRANSFORM_DURATION
                Logger.t("cece").d("exit  ${progress}: ")
                renderTransform(progress, renderInfo.otherRenderer!!.scene.enterEffect.type, renderInfo.otherRenderer, renderInfo.currentRenderer, renderInfo.sceneTime, canvas)
            }
            SceneRenderType.Stay -> renderInfo.currentRenderer.render(renderInfo.sceneTime, canvas)
        }
    }


    /**
     * Renderer-list indices treated as loaded; drives the preload and release steps in
     * calculateRenderInfo.
     */
    private val loadedIndex = hashSetOf<Int>()



    private data class RenderInfo(val currentRenderer: SceneRenderer, val otherRenderer: SceneRenderer?, val sceneTime: Int, val renderType: SceneRenderType)

    private enum class SceneRenderType{
        Enter,//处理进入动画
        Exit,//处理退出动画
        Stay//没有动画
    }

    /**
     * Returns the first scene whose inclusive range [start, start + duration] holds time, so a
     * shared boundary goes to the earlier scene: with starts 0 and 3000, time 3000 is scene 0 at
     * 3000. It also updates loadedIndex and may start preloads or releases, so preLoad has these
     * effects too.
     */
    private fun calculateRenderInfo(time: Int): RenderInfo? {
        startTimeList.forEachIndexed { index, i ->
            val renderer = sceneRendererList[index]
            val scene = renderer.scene
            val preScene = if(index == 0) null else sceneRendererList[index - 1]
            val nextScene = if(index == sceneRendererList.lastIndex) null else sceneRendererList[index + 1]
            val endTime = i + renderer.sceneDuration
            if (i > time || endTime < time) {
                return@forEachIndexed
            }
            val currentTime = time - i
            //准备下一个的预缓存
            if(nextScene == null || loadedIndex.contains(index + 1)){
                //do nothing
            } else {
                // Within 700 of the end, once per next scene: release every loaded scene except
                // this one and its neighbours, then mark the next one loaded and start its static
                // preload without waiting on its result.
                if(renderer.sceneDuration - currentTime <= 700) {
                    loadedIndex.removeAll {
                        if(it != index && it != index - 1 && it != index + 1){
                            sceneRendererList[it].release()
                            true
                        } else false
                    }
                    loadedIndex.add(index + 1)
                    nextScene.preLoadStatic().subscribe()
                }
            }
            // Past 500 into a scene its enter half is over, so the previous scene is released.
            if(preScene != null && currentTime > HALF_SCENE_TRANSFORM_DURATION) {
                if(loadedIndex.contains(index - 1)) {
                    preScene.release()
                    loadedIndex.remove(index - 1)
                }
            }
            loadedIndex.add(index)
            // The first scene never takes Enter, having no previous scene. Enter is checked before
            // Exit, so a scene shorter than 1000 shows Enter for its first 500.
            return if (inEnterEffect(scene, currentTime) && preScene != null) {
                loadedIndex.add(index - 1)
                RenderInfo(renderer, preScene, currentTime, SceneRenderType.Enter)
            } else if (renderer.sceneDuration - currentTime <= HALF_SCENE_TRANSFORM_DURATION && nextScene != null && nextScene.scene.enterEffect.isEnterEffect) {
                loadedIndex.add(index + 1)
                RenderInfo(renderer, nextScene, currentTime, SceneRenderType.Exit)
            } else {
                RenderInfo(renderer, null, currentTime, SceneRenderType.Stay)
            }
        }
        // Null when the list is empty or time lies outside every range.
        return null
    }

    /**
     * @param staticMode 为静态模式，目的是预加载静态
     */
    fun preLoad(time: Int, staticMode: Boolean = false): Completable {
        // Shifts time by startTime like render, then loads what that frame would draw.
        return internalPreLoad(time + startTime, staticMode)
    }
    private fun internalPreLoad(time: Int, staticMode: Boolean = false): Completable {
        // No scene at this time means nothing to load.
        val renderInfo = calculateRenderInfo(time) ?: return Completable.complete()
        when(renderInfo.renderType){
            // Enter frames also draw the previous scene, so its final frame is loaded alongside;
            // mergeWith completes once both finish.
            SceneRenderType.Enter -> {
                Logger.d("render -> 绘制进场")
                //同时预加载上一个场景的最后一帧
                return renderInfo.currentRenderer.preLoad(renderInfo.sceneTime, staticMode).mergeWith(preLoadLastFrame(renderInfo.otherRenderer!!, staticMode))
            }
            SceneRenderType.Exit -> {
                Logger.d("render -> 绘制出场")
                // Exit frames also draw the next scene, loaded from time 0.
                return renderInfo.currentRenderer.preLoad(renderInfo.sceneTime).mergeWith(renderInfo.otherRenderer!!.preLoad(0, staticMode))
            }
            SceneRenderType.Stay -> {
                Logger.d("render -> 绘制停留")
                return renderInfo.currentRenderer.preLoad(renderInfo.sceneTime, staticMode)
            }
        }
    }




    /**
     * Maps an enter type string to its transition function; a later put for the same key replaces
     * an earlier one. A type with no entry draws nothing in transitions beyond the white clear.
     */
    private val transformTypeMap by lazy {
        ArrayMap<String, (Float, String, SceneRenderer, SceneRenderer, Int, Canvas) -> Unit>().also { map ->
            translateEnterEffectType.forEach {
                map[it] = this::translateTransform
            }
            sizeEffectType.forEach {
                map[it] = this::sizeTransform
            }
            map[ValueOf.TransformType.fadeIn] = this::alphaTransform
            map[ValueOf.TransformType.poof] = this::poofLottieTransform
            map[ValueOf.TransformType.whiteColorSmear] = this::commonLottieTransform
            map[ValueOf.TransformType.swipe] = this::swipeTransform
            map[ValueOf.TransformType.spiralz] = this::commonLottieTransform
            map[ValueOf.TransformType.roller] = this::commonLottieTransform
            map[ValueOf.TransformType.hands] = this::handsLottieTransform
            map[ValueOf.TransformType.clipboard] = this::commonLottieTransform
            map[ValueOf.TransformType.pullDown] = this::downLottieTransform
        }
    }

    private fun renderTransform(progress: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                                exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        transformTypeMap[enterType]?.invoke(progress, enterType, enterSceneRenderer, exitSceneRenderer, sceneTime, canvas)
    }

    /**
     * Template resolution truncated to whole pixels; its centre is the pivot for the scale
     * transitions.
     */
    private val resolutionSize by lazy {
        Size(resolution.width.toInt(), resolution.height.toInt())
    }

    //平移
    private fun translateTransform(progress: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                                   exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        // transformEnterMatrix and transformExitMatrix write into enterMatrix and exitMatrix, the
        // same objects renderEnter and renderExit have just reset and pass as matrix. The exit
        // scene is drawn last, on top.
        renderEnter(canvas, progress, enterType, enterSceneRenderer, sceneTime) { matrix, canvas ->
            transformEnterMatrix(progress, resolutionSize.width, resolutionSize.height, enterType, enterMatrix)
        }
        renderExit(canvas, progress, enterType, exitSceneRenderer, sceneTime) { matrix, canvas ->
            transformExitMatrix(progress, resolutionSize.width, resolutionSize.height, enterType, exitMatrix)
        }
    }

    //缩放
    private fun sizeTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                              exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        // zoomIn: the exit scene grows from 1 to 1.5 about the centre, and the enter scene drawn
        // over it scales by p from 0; at p 0.5 these are 1.25 and 0.5.
        if (enterType == ValueOf.TransformType.zoomIn) {
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime) { matrix, canvas ->
                val ratio = 0.5f * p + 1
                matrix.postScale(ratio, ratio, resolutionSize.width * 0.5f, resolutionSize.height * 0.5f)
            }
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime) { matrix, canvas ->
                matrix.postScale(p, p, resolutionSize.width * 0.5f, resolutionSize.height * 0.5f)
            }
        } else {
            // Other size types: the enter scene shrinks from 1.5 to 1 while the exit scene on top
            // shrinks to nothing; at p 0.25 these are 1.375 and 0.75.
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime) { matrix, canvas ->
                val ratio = 1 + 0.5f - 0.5f * p
                matrix.postScale(ratio, ratio, resolutionSize.width * 0.5f, resolutionSize.height * 0.5f)
            }
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime) { matrix, canvas ->
                matrix.postScale(1 - p, 1 - p, resolutionSize.width * 0.5f, resolutionSize.height * 0.5f)
            }
        }
    }

    //透明度
    private fun alphaTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                               exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        //进场场景透明度随进度增大，出场场景随进度减小
        fun alphaCurve(progress: Float, exit: Boolean = false): Float {
            return if (exit) 1f - progress else progress
        }
        // Exit is drawn over enter; at p 0.75 enter alpha is 0.75 and exit alpha is 0.25.
        renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime, alphaCurve(p))
        renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime, alphaCurve(p, true))
    }

    /**
     * Hard cut from exit to enter scene at p 0.5, then the enter renderer's Lottie drawable, if
     * any, is drawn over at progress p.
     */
    private fun commonLottieTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                                      exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        //镜头切换的效果小于0.5的部分全部显示上一个镜头画面
        if(p < 0.5) {
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime)
        }else{
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime)
        }
        val lottieDrawable = enterSceneRenderer.getLottieDrawable() ?: return
        lottieDrawable.progress = p
        canvas.save()
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    private fun poofLottieTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                      exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        // Same as the common Lottie transition, but the cut comes at 0.27.
        if(p < 0.27) {
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime)
        }else{
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime)
        }
        val lottieDrawable = enterSceneRenderer.getLottieDrawable() ?: return
        lottieDrawable.progress = p
        canvas.save()
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    private fun handsLottieTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                        exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        // Before 0.7 only the exit scene shows. After it the enter scene is drawn and the exit
        // scene is moved by the upIn matrix at local progress (p - 0.7) / 0.3, e.g. p 0.85 gives
        // 0.5.
        if(p < 0.7f) {
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime)
        }else{
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime)
            renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime) { matrix, canvas ->
                transformExitMatrix((p - 0.7f) / 0.3f, resolutionSize.width, resolutionSize.height, ValueOf.ElementsAniType.upIn, exitMatrix)
            }
        }
        val lottieDrawable = enterSceneRenderer.getLottieDrawable() ?: return
        // The Lottie frame holds at 0.7 and slides down by that local progress times the height: p
        // 0.85 with height 1920 moves it 960.
        lottieDrawable.progress = if(p > 0.7f) 0.7f else p
        canvas.save()
        if(p > 0.7f){
            canvas.translate(0f, (p - 0.7f) * resolutionSize.height / 0.3f)
        }
        lottieDrawable.draw(canvas)
        canvas.restore()
    }

    private fun downLottieTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                                     exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        // The exit scene stays underneath throughout; the enter scene comes in over it with the
        // upIn matrix only after 0.7.
        renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime)
        if(p > 0.7f){
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime) { matrix, canvas ->
            transformEnterMatrix((p - 0.7f) / 0.3f, resolutionSize.width, resolutionSize.height, ValueOf.ElementsAniType.upIn, enterMatrix)
        }
        }
        val lottieDrawable = enterSceneRenderer.getLottieDrawable() ?: return
        lottieDrawable.progress = if(p > 0.7f) 0.7f else p
        canvas.save()
        if(p > 0.7f){
            canvas.translate(0f, (p - 0.7f) * resolutionSize.height / 0.3f)
        }
        lottieDrawable.draw(canvas)
        canvas.restore()
    }


    private fun swipeTransform(p: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                               exitSceneRenderer: SceneRenderer, sceneTime: Int, canvas: Canvas){
        renderExit(canvas, p, enterType, exitSceneRenderer, sceneTime)
        // Second half: the enter scene is clipped to a left part that widens with (p - 0.5) / 0.5,
        // half the width at p 0.75, and the rest gets a translucent white overlay.
        if(p > 0.5){
            renderEnter(canvas, p, enterType, enterSceneRenderer, sceneTime) { matrix, canvas ->
                canvas.clipRect(0f, 0f, (p - 0.5f) / 0.5f * canvas.width, canvas.height.toFloat())
            }
            val whiteColor = parseColor("#E6FFFFFF")
            canvas.save()
            canvas.clipRect((p - 0.5f) / 0.5f * canvas.width, 0f, canvas.width.toFloat(), canvas.height.toFloat())
            canvas.drawColor(whiteColor)
            canvas.restore()
        }else{
            val whiteColor = parseColor("#4DFFFFFF")
            // First half: three translucent white bands, each owning a sixth of progress, whose
            // left edges sweep in from the right. At p 0.1 band 0 starts at 0.4 of the width, and
            // the others lie past the right edge, so they are empty.
            for (i in 0 until 3) {
                canvas.save()
                val distance = 0.5f / 3
                canvas.clipRect((1 - (p - i * distance) / distance) * canvas.width, 0f, canvas.width.toFloat(), canvas.height.toFloat())
                canvas.drawColor(whiteColor)
                canvas.restore()
            }
        }
    }

    /**
     * Resets exitMatrix and lets handleMatrix change it or clip the canvas, drawing between save
     * and restore so those changes end here. The exit scene follows sceneTime only up to progress
     * 0.5; after that the Float overload gets 1f.
     */
    private fun renderExit(canvas: Canvas, progress: Float, enterType: String, exitSceneRenderer: SceneRenderer,
                           sceneTime: Int, alphaRatio: Float = 1f, handleMatrix: ((matrix: Matrix, canvas: Canvas) -> Unit)? = null){
        exitMatrix.reset()
        canvas.save()
        handleMatrix?.invoke(exitMatrix, canvas)
        if(progress <= 0.5f){
            exitSceneRenderer.render(sceneTime, canvas, exitMatrix, alphaRatio)
        }else{
            exitSceneRenderer.render(1f, canvas, exitMatrix, alphaRatio)
        }
        canvas.restore()
    }

    /**
     * Mirror of renderExit for the incoming scene: up to 0.5 the Float overload gets 0f, and after
     * it the scene follows sceneTime.
     */
    private fun renderEnter(canvas: Canvas, progress: Float, enterType: String, enterSceneRenderer: SceneRenderer,
                          sceneTime: Int, alphaRatio: Float = 1f, handleMatrix: ((matrix: Matrix, canvas: Canvas) -> Unit)? = null){
        enterMatrix.reset()
        canvas.save()
        handleMatrix?.invoke(enterMatrix, canvas)
        if(progress > 0.5f){
            enterSceneRenderer.render(sceneTime, canvas, enterMatrix, alphaRatio)
        }else{
            enterSceneRenderer.render(0f, canvas, enterMatrix, alphaRatio)
        }
        canvas.restore()
    }



    /**
     * True only in the first 500 of a scene whose enter effect counts as an enter effect.
     */
    private fun inEnterEffect(scene: Scene, sceneTime: Int): Boolean{
        return scene.enterEffect.isEnterEffect && sceneTime <= HALF_SCENE_TRANSFORM_DURATION
    }


    /**
     * Loads the frame at sceneDuration, the scene's last moment.
     */
    private fun preLoadLastFrame(renderer: SceneRenderer, staticMode: Boolean = false): Completable{
        return renderer.preLoad(renderer.sceneDuration, staticMode)
    }


    /**
     * Releases every scene renderer in the list.
     */
    fun release(){
        sceneRendererList.forEach {
            it.release()
        }
    }
}
