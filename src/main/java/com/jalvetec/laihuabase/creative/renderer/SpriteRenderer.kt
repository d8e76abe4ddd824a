/*
 * Draws one sprite onto a Canvas, either for a scene time in milliseconds or for a direct progress
 * value. At construction it builds the sprite's drawable, its timing (RenderInfo) and its
 * enter/exit gesture renderers. A scene time is sorted into an Enter, Exit, Stay or None phase
 * with a 0–1 progress. Enter and exit pick a matrix, alpha or zoom transform, while stay uses the
 * sprite's own matrix. Every visible path ends in renderDrawable, which applies the matrix, sets
 * progress and alpha on the drawable, draws it and may draw a gesture hand. After changing sprite
 * properties, call updateInfo, and call release to free video and gif resources.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.drawable.BaseDrawable
import com.jalvetec.laihuabase.creative.drawable.CreativeLottieDrawable
import com.jalvetec.laihuabase.creative.drawable.DrawableFactory
import com.jalvetec.laihuabase.creative.drawable.GifDrawable
import com.jalvetec.laihuabase.creative.drawable.TextDrawable
import com.jalvetec.laihuabase.creative.drawable.VideoDrawable
import com.jalvetec.laihuabase.creative.renderer.transform.AlphaTransform
import com.jalvetec.laihuabase.creative.renderer.transform.ClipTransform
import com.jalvetec.laihuabase.creative.renderer.transform.MatrixTransform
import com.jalvetec.laihuabase.creative.renderer.transform.Transform
import com.jalvetec.laihuabase.creative.renderer.transform.ZoomTransform
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.VideoSprite
import com.orhanobut.logger.Logger

import io.reactivex.Completable
import kotlin.math.min

/**
 * @Description 元素渲染器：一个元素对应一个渲染器
 */
class SpriteRenderer(val sprite: Sprite) {
    val TAG = javaClass.simpleName
    /**
     * Built once from the sprite. Its concrete type (video, gif, text, lottie, HandDraw) picks the
     * branch in most methods below.
     */
    private val drawable: BaseDrawable = DrawableFactory.create(sprite)
    /**
     * Replaced as a whole by updateInfo, so timing always matches the last sprite state seen.
     */
    private var info = RenderInfo(sprite, drawable)
    private val resolution = SceneEntitySetMgr.mTemplateModel.resolution
    /**
     * The first renderer of the pair is used during the Enter phase and the second during Exit.
     */
    private var gestureRendererPair = GestureRendererFactory.createGestureRenderer(sprite)
    private var enterGestureRenderer = gestureRendererPair.first
    private var exitGestureRenderer = gestureRendererPair.second
    private var enterTransform: Transform? = null
    private var exitTransform: Transform? = null
    /**
     * The eight directional slide types. Membership selects a MatrixTransform and also makes the
     * phase count as a gesture phase in isGestureType.
     */
    private val commonTransformType = arrayOf(ValueOf.ElementsAniType.leftIn, ValueOf.ElementsAniType.upIn, ValueOf.ElementsAniType.rightIn, ValueOf.ElementsAniType.bottomIn,
            ValueOf.ElementsAniType.leftOut, ValueOf.ElementsAniType.upOut, ValueOf.ElementsAniType.rightOut, ValueOf.ElementsAniType.bottomOut)
    /**
     * 渲染类型，需要根据类型选择对应去调用入场渲染、出场渲染和停留渲染
     */
    enum class RenderType {
        // None means the scene time lies outside the sprite's time span, and nothing is drawn.
        Enter, Exit, Stay, None
    }

    /**
     * Multiplies into every drawable alpha as alpha * globalAlphaValue / 0xFF. For example, a
     * transform alpha of 128 with a global value of 0x80 gives 128*128/255 = 64.
     */
    var globalAlphaValue: Int = 0XFF


    /**
     * State here is shared by every renderer instance, not kept per sprite.
     */
    companion object {
        private var globalMatrix: Matrix? = null
        private var tempCanvasWidth = 0

        /**
         * An explicit matrix replaces the cached one and resets the cached width to 0, so the next
         * call without a matrix rebuilds the scale. Without a matrix, the scale is rebuilt only
         * when the canvas width differs from the cached width.
         */
        private fun initGlobalMatrix(matrix: Matrix? = null, canvas: Canvas) {
            if (matrix != null) {
                globalMatrix = matrix
                tempCanvasWidth = 0
            } else if (tempCanvasWidth != canvas.width) {
                tempCanvasWidth = canvas.width
                // Scales template coordinates to the canvas width. A 1080-wide canvas over a
                // 1920-wide template gives 0.5625 on both axes.
                val scale = canvas.width * 1.0f / (SceneEntitySetMgr.mTemplateModel.resolution.width)
                globalMatrix = Matrix().apply {
                    postScale(scale, scale)
                }
            }

        }
    }

    /**
     * Holds the sprite's timing in milliseconds, converted from the sprite's second values by
     * truncating ×1000.
     */
    private class RenderInfo(sprite: Sprite, drawable: BaseDrawable) {

        val startTime: Int = (sprite.startTime * 1000).toInt()
        val endTime: Int = (sprite.localData.endTime * 1000).toInt()
        var enterDuration: Int = 0
        val exitDuration: Int = getEffectDuration(sprite.exitEffect)

        /**
         * Returns 0 for a missing effect, an empty type or the none type. Otherwise it returns the
         * effect duration in ms, so 0.75 s becomes 750.
         */
        private fun getEffectDuration(effect: TransformEffect?): Int {
            return if (effect == null || effect.type.isEmpty() || effect.type == ValueOf.ElementsAniType.none) {
                0
            } else {
                (effect.duration * 1000).toInt()
            }
        }

        init {
            if (drawable is TextDrawable) {
                // For text with a write or type entrance, the entrance lasts as long as the
                // drawable's own duration, capped at the sprite span. For example, drawable 3000
                // and span 2000 give 2000, and textDrawTime becomes 2.0 seconds.
                enterDuration = if (sprite.enterEffect?.type == ValueOf.ElementsAniType.write ||
                        sprite.enterEffect?.type == ValueOf.ElementsAniType.type) {
                    min(drawable.duration, endTime - startTime).also { sprite.localData.textDrawTime = it / 1000.0F }
                } else {
                    getEffectDuration(sprite.enterEffect)
                }
            } else
                enterDuration = getEffectDuration(sprite.enterEffect)
            Logger.d("RenderInfo info.enterDuration = $enterDuration")


            // Spans under 500 ms fail construction, and updateInfo fails the same way. The seconds
            // value in the message uses integer division.
            if (endTime - startTime < 500)
                throw IllegalStateException("Sprite duration must greater than 0.5s, current ${(endTime - startTime) / 1000}! title: ${SceneEntitySetMgr.mTemplateModel.title}")

            // Overlap is only logged. Because calProgressAndRenderType tests Enter first, the
            // entrance wins where the two effects overlap.
            if (enterDuration + exitDuration > endTime - startTime) {
                Logger.e("出入场动画时长${enterDuration + exitDuration}大于元素时长${endTime - startTime}")
            }
        }
    }

    /**
     * Scratch matrix shared by the stay and transform paths. It is reset and set first, then
     * handleFlip and handleScale change it in place, so that order must hold.
     */
    private val tempMatrix = Matrix()

    /**
     * Filled by HandDraw.updatePoint and then passed to the gesture renderer in renderDrawable.
     */
    private val handDrawPoint = PointF()
    /**
     * Only gif and video drawables have a static mode. Other drawables ignore the call.
     */
    fun setStaticMode(isStaticMode: Boolean) {
        if (drawable is GifDrawable) {
            drawable.staticMode = isStaticMode
        }  else if (drawable is VideoDrawable) {
            drawable.staticMode = isStaticMode
        }
    }

    /**
     * Preloads gif or video at their first frame in static mode.
     */
    fun preLoad(): Completable {
        return preLoad(0F, true)
    }

    /**
     * Float progress is passed straight through. For non-media drawables the returned Completable
     * is already complete.
     */
    fun preLoad(progress: Float, isStaticMode: Boolean = false): Completable {
        return if (drawable is VideoDrawable) {
            drawable.staticMode = isStaticMode
            drawable.preLoad(progress)
        } else if (drawable is GifDrawable) {
            drawable.staticMode = isStaticMode
            drawable.preLoad(progress)
        }
        else Completable.complete()
    }

    /**
     * Preloads at the stay progress for the given scene time, or at 0 during enter or exit.
     * Outside the sprite span it completes at once without loading.
     */
    fun preLoad(sceneTime: Int, isStaticMode: Boolean = false): Completable {
        return if (drawable is VideoDrawable) {
            val (type, progress) = calProgressAndRenderType(sceneTime)
            drawable.staticMode = isStaticMode
            if (type != RenderType.None)
                drawable.preLoad(if (type == RenderType.Stay) progress else 0F)
            else Completable.complete()
        } else if (drawable is GifDrawable) {
            val (type, progress) = calProgressAndRenderType(sceneTime)
            drawable.staticMode = isStaticMode
            if (type != RenderType.None)
                drawable.preLoad(if (type == RenderType.Stay) progress else 0F)
            else Completable.complete()
        }
        else Completable.complete()
    }

    /**
     * Gifs are forced into static mode. A video keeps whatever static mode it already has.
     */
    fun preLoadAllSprite() : Completable{
        return when(drawable){
            is VideoDrawable -> drawable.preLoad(0f)
            is GifDrawable -> drawable.apply {
                this.staticMode = true
            }.preLoad(0f)
            else -> Completable.complete()
        }
    }

    /**
     * Checks run in a fixed order: out of span, then Enter, then Exit, then Stay. Both ends of the
     * span count as inside. Example with start 1000, end 5000, enter 500 and exit 1000: time 1200
     * gives Enter 0.4, time 4500 gives Exit 0.5, and time 3000 gives Stay.
     */
    private fun calProgressAndRenderType(sceneTime: Int): Pair<RenderType, Float> {
        //当前场景时间，小于元素开始时间或大于元素结束时间
        if (info.startTime > sceneTime || info.endTime < sceneTime) return Pair(RenderType.None, 0F)

        //入场
        if (sceneTime - info.startTime < info.enterDuration) {
            // enterDuration is above 0 here because the time offset is never negative, so the
            // division is safe.
            val progress = (sceneTime - info.startTime) * 1.0f / info.enterDuration
            return Pair(RenderType.Enter, progress)
        }

        // 有退出动画
        if (info.exitDuration != 0 && sceneTime + info.exitDuration >= info.endTime) {
            // Progress rises from 0 at endTime - exitDuration to 1 at endTime. For example,
            // (4500+1000-5000)/1000 gives 0.5.
            val progress = (sceneTime + info.exitDuration - info.endTime) * 1.0f / info.exitDuration
            return Pair(RenderType.Exit, progress)
        }

        var progress = 1F
        if (drawable is CreativeLottieDrawable) {
            val composition = sprite.localData.lottieComposition
            //相对于lottie
            val progressTime = ((sceneTime - info.startTime - info.enterDuration) % composition.duration.toInt()).toFloat()
            progress = progressTime / composition.duration
        } else if (drawable is VideoDrawable) {
            //相对于视频
            val duration = drawable.duration
            if (duration <= 0) {
                Logger.w("decoder not init. sceneTime $sceneTime")
                // -1 marks a decoder that is not ready yet, as renderDrawable's parameter notes
                // state.
                progress = -1f
            } else {
                progress = (sceneTime - info.startTime - info.enterDuration) % duration * 1.0f / (duration).toFloat()
            }
        } else if (drawable is GifDrawable) {
            // A gif reporting 0 duration is treated as 1000 ms so the modulo never divides by
            // zero.
            val duration = if (drawable.duration != 0) drawable.duration else 1000
            //相对于gif
            progress = (sceneTime - info.startTime - info.enterDuration) % duration * 1.0f / (duration).toFloat()
        }
        Logger.d("progress $progress")
        // Drawables other than lottie, video and gif stay at progress 1, which means fully shown.
        return Pair(RenderType.Stay, progress)
    }

    /**
     * 直接渲染当前场景时间元素画面
     * @param sceneTime Int 单位毫秒，0-1000*场景时长
     */
    fun render(sceneTime: Int, canvas: Canvas, matrix: Matrix? = null) {
        // Refreshes the shared scale before drawing. An explicit matrix overrides it.
        initGlobalMatrix(matrix, canvas)
        val (renderType, progress) = calProgressAndRenderType(sceneTime)
        when (renderType) {
            RenderType.Enter -> {
                renderEnterEffect(progress, canvas)
            }
            RenderType.Exit -> {
                renderExitEffect(progress, canvas)
            }
            RenderType.Stay -> {
                renderStay(progress, canvas, RenderType.Stay)
            }
            RenderType.None -> {

            }
        }
    }

    /**
     * Draws from a direct progress with no timeline. If the sprite has an entrance and is not
     * flagged as first added, the entrance is played. Otherwise a stay frame is drawn: lottie at
     * the given progress, a static gif at the given progress, a static video at its first frame,
     * and anything else fully shown.
     */
    fun render(progress: Float, canvas: Canvas, matrix: Matrix? = null) {
        initGlobalMatrix(matrix, canvas)
        Logger.d("render info.enterDuration = ${info.enterDuration}")
        if (info.enterDuration > 0 && !sprite.localData.isFirstAdd) {
            renderEnterEffect(progress, canvas)
        } else if (sprite is LottieSprite) {
            renderStay(progress, canvas)
        } else if (drawable is GifDrawable) {
            drawable.staticMode = true
            renderStay(progress, canvas)
        } else if (drawable is VideoDrawable) {
            drawable.staticMode = true
            renderStay(0F, canvas)
        } else {
            renderStay(1F, canvas)
        }
    }

    /**
     * 获取元素（lottie、gif、视频）的动画总时长
     * @return Int 单位为毫秒
     */
    val animationDuration: Int
        get() {
            // Returns 0 when the sprite type and the drawable type do not match.
            return when {
                sprite is LottieSprite -> (sprite.localData.lottieComposition.duration).toInt()
                sprite is GifSprite && drawable is GifDrawable -> drawable.duration
                sprite is VideoSprite && drawable is VideoDrawable -> drawable.duration.toInt()
                else -> 0
            }
        }

    /**
     * Does nothing when the sprite has no timed entrance.
     */
    fun renderEnter(progress: Float, canvas: Canvas) {
        if (info.enterDuration > 0) {
            renderEnterEffect(progress, canvas)
        }
    }

    /**
     * Guards the exit with the duration check that renderExitEffect itself lacks.
     */
    fun renderExit(progress: Float, canvas: Canvas) {
        if (info.exitDuration > 0) {
            renderExitEffect(progress, canvas)
        }
    }

    val exitAnimationDuration: Int
        get() {
            return info.exitDuration
        }

    val enterAnimationDuration: Int
        get() {
            return (info.enterDuration)
        }

    /**
     * 渲染入场效果
     */
    private fun renderEnterEffect(progress: Float, canvas: Canvas) {
        if (info.enterDuration <= 0) {
            return
        }
        val transformEffect = sprite.enterEffect ?: return
        // A new transform is built on every call from the current sprite state.
        enterTransform = when {
            commonTransformType.contains(transformEffect.type) -> {
                MatrixTransform(sprite, transformEffect.type, resolution.width.toInt(), resolution.height.toInt())
            }
            transformEffect.type == ValueOf.ElementsAniType.fadeIn -> {
                AlphaTransform(sprite, ValueOf.ElementsAniType.fadeIn)
            }
            transformEffect.type == ValueOf.ElementsAniType.zoomIn -> {
                ZoomTransform(sprite, transformEffect.type)
            }
            // These effects have no transform. The drawable animates itself, so they go through
            // renderStay with the Enter type below.
            transformEffect.type == ValueOf.ElementsAniType.write || transformEffect.type == ValueOf.ElementsAniType.draw ||
                    transformEffect.type == ValueOf.ElementsAniType.type -> {
                null
            }
            else -> {
                // Any effect type not listed above makes rendering fail, not be skipped.
                throw IllegalStateException("Unknown enter effect type ${transformEffect},title = ${SceneEntitySetMgr.mTemplateModel.title}")
            }
        }
        if (transformEffect.type == ValueOf.ElementsAniType.write || transformEffect.type == ValueOf.ElementsAniType.draw
                || transformEffect.type == ValueOf.ElementsAniType.type) {
            renderStay(progress, canvas, RenderType.Enter)
        } else {
            enterTransform?.run {
                renderTransform(this, progress, canvas, RenderType.Enter)
            }
        }
    }

    /**
     * 渲染出场效果
     */
    private fun renderExitEffect(progress: Float, canvas: Canvas) {
        // Exit types are checked the same way as entrance types, but with the fade and zoom
        // variants for leaving.
        val transformEffect = sprite.exitEffect ?: return
        exitTransform = when {
            commonTransformType.contains(transformEffect.type) -> {
                MatrixTransform(sprite, transformEffect.type, resolution.width.toInt(), resolution.height.toInt())
            }
            transformEffect.type == ValueOf.ElementsAniType.fadeOut -> {
                AlphaTransform(sprite, ValueOf.ElementsAniType.fadeOut)
            }
            transformEffect.type == ValueOf.ElementsAniType.zoomOut -> {
                ZoomTransform(sprite, ValueOf.ElementsAniType.zoomOut)
            }
            else -> {
                throw IllegalStateException("Unknown exit effect type $transformEffect")
            }
        }
        exitTransform?.run {
            renderTransform(this, progress, canvas, RenderType.Exit)
        }

    }

    /**
     * 渲染动画
     * @param transform Transform
     * @param progress Float 当前元素在入/出场动画中的进度，0.0-1.0
     * @param renderType RenderType
     */
    private fun renderTransform(transform: Transform, progress: Float, canvas: Canvas, renderType: RenderType) {
        // Computes the transform's matrix and alpha for this progress. Both are read below.
        transform.transform(progress)
        //入出场不需要动态画面
        if (drawable is VideoDrawable) {
            // During enter and exit, a video is drawn as a still image.
            drawable.drawType = VideoDrawable.DrawType.Image
        }
        Logger.d("transform.alpha = ${transform.alpha}")
        tempMatrix.reset()
        // Starts from the transform's matrix, not the sprite's resting matrix.
        tempMatrix.set(transform.tempMatrix)
        handleFlip()
        if (sprite.localData.isDelete) {
            // The delete-scale effect is applied only while the sprite is flagged as deleted.
            handleScale()
        }
        // The drawable content is shown complete (1F). The phase progress is passed separately so
        // the gesture hand can follow it.
        renderDrawable(1F, progress, tempMatrix, transform.alpha, canvas, renderType)
    }

    /**
     * 渲染元素的停留阶段画面
     * @param progress 进度，范围是0-1
     * @param canvas
     * @param renderType
     */
    fun renderStay(progress: Float, canvas: Canvas, renderType: RenderType = RenderType.Stay) {
        // A video plays only in the true Stay phase. Entrances routed here draw it as a still
        // image.
        if (drawable is VideoDrawable)
            drawable.drawType = if (renderType == RenderType.Enter) VideoDrawable.DrawType.Image else VideoDrawable.DrawType.Video
        tempMatrix.reset()
        tempMatrix.set(sprite.localData.matrix)

        handleFlip()
        if (sprite.localData.isDelete) {
            handleScale()
        }
        // Uses one progress for both the drawable and the timeline, at full alpha before global
        // scaling.
        renderDrawable(progress, progress, tempMatrix, 255, canvas, renderType)
    }

    /**
     * Clips the drawing to ClipTransform's rectangle at this progress. The clip is set after
     * concat, so the rectangle is in the sprite's local coordinates.
     */
    private fun renderClipStay(progress: Float, canvas: Canvas, renderType: RenderType = RenderType.Stay,aniType:String){
        if (drawable is VideoDrawable)
        drawable.drawType = if (renderType == RenderType.Enter) VideoDrawable.DrawType.Image else VideoDrawable.DrawType.Video
        tempMatrix.reset()
        tempMatrix.set(sprite.localData.matrix)
        handleFlip()
        canvas.save()
        canvas.concat(tempMatrix)
        ClipTransform(sprite,aniType).apply {
            transform(progress)
            canvas.clipRect(this.clipRect)
        }
        drawable.progress = 1F
        // Uses the same global alpha scaling as renderDrawable, applied to full opacity.
        drawable.alpha = 255 * globalAlphaValue / 0xFF
        drawable.draw(renderType, canvas)
        canvas.restore()

    }

    /**
     * 渲染drawable图像
     *
     * @param progressInDrawable 元素动画在自己内部的进度，值范围为0-1f
     * @param progress           元素在整个时间轴上的进度，值范围为0-1f，值为-1表示说明当前解码器没有初始化
     * @param matrix             变换矩阵
     * @param alpha              透明度，值范围0-255
     * @param renderType         渲染类型，关联手绘类型，需要不同的渲染
     */
    private fun renderDrawable(progressInDrawable: Float, progress: Float,
                               matrix: Matrix, alpha: Int, canvas: Canvas, renderType:
                               RenderType) {
        // This save is matched by exactly one restore in each branch at the end. The inner
        // save/restore only guards against changes the drawable makes to the canvas.
        canvas.save()
        canvas.concat(matrix)
        drawable.progress = progressInDrawable
        Logger.d("drawableProgress = $progressInDrawable")
        drawable.alpha =  alpha * globalAlphaValue / 0xFF
        Logger.d("alpha = ${alpha * globalAlphaValue / 0xFF}")
        canvas.save()
        drawable.draw(renderType, canvas)
        canvas.restore()
        // Covers the viewbox with translucent white while the sprite is flagged as deleted.
        if (sprite.localData.isDelete) {
            val paint = Paint().apply {
                isAntiAlias = true
                color = Color.parseColor("#99ffffff")
            }
            canvas.drawRect(sprite.localData.viewbox, paint)
        }
        // 绘制手绘点
        val gestureRenderer = if (renderType == RenderType.Enter && isGestureType(renderType)) {
            // A gesture is chosen only when the phase matches and its effect type passes
            // isGestureType.
            enterGestureRenderer
        } else if (renderType == RenderType.Exit && isGestureType(renderType)) {
            exitGestureRenderer
        } else {
            null
        }
        //手绘类型且动画未结束时，在当前绘制点上绘制手势
        if (drawable is HandDraw && progress != 1F && gestureRenderer != null) {
            // The pen point is read first, then the sprite matrix is popped. The gesture is drawn
            // in canvas space and given the matrix explicitly. It is skipped when progress is
            // exactly 1, meaning the animation is finished.
            drawable.updatePoint(handDrawPoint)
            canvas.restore()
            gestureRenderer.draw(canvas, handDrawPoint, matrix)
        } else {
            canvas.restore()
        }
    }

    /**
     * 判断当前元素当前渲染阶段是不是手势动画
     */
    private fun isGestureType(renderType: RenderType): Boolean {
        // True for directional slides, or for a write effect on text, image, photo-frame or gif
        // sprites. It returns false when the phase has no effect.
        val transformEffect = (if (renderType == RenderType.Enter) sprite.enterEffect else sprite.exitEffect) ?: return false
        return commonTransformType.contains(transformEffect.type)
                || (sprite is TextSprite && transformEffect.type == ValueOf.ElementsAniType.write)
                || (sprite is ImageSprite && transformEffect.type == ValueOf.ElementsAniType.write)
                || (sprite is PhotoFrameSprite && transformEffect.type == ValueOf.ElementsAniType.write)
                || (sprite is GifSprite && transformEffect.type == ValueOf.ElementsAniType.write)
    }

    /**
     * 图层翻转，以元素的中心点为轴进行翻转
     */
    private fun handleFlip() {
        //需要翻转
        if (sprite.outward.isFlipped) {
            // Maps the viewbox centre through the current matrix. It then undoes the rotation,
            // mirrors horizontally and rotates back, so the flip is about the sprite's own
            // vertical axis, not the screen's.
            val viewbox = sprite.localData.viewbox
            val centerPoint = MatrixUtils.getPointByMatrix(tempMatrix, viewbox.width() / 2, viewbox.height() / 2)
            tempMatrix.postRotate(-sprite.localData.rotate, centerPoint.x, centerPoint.y)
            tempMatrix.postScale(-1F, 1F, centerPoint.x, centerPoint.y)
            tempMatrix.postRotate(sprite.localData.rotate, centerPoint.x, centerPoint.y)
        }
    }

    /**
     * 删除效果，以元素中心点按比例缩放图层
     */
    private fun handleScale() {
        val viewbox = sprite.localData.viewbox
        // Scales by the sprite's ratio around its mapped centre, so a ratio of 0.8 shrinks the
        // sprite in place.
        val centerPoint = MatrixUtils.getPointByMatrix(tempMatrix, viewbox.width() / 2, viewbox.height() / 2)
        tempMatrix.postScale(sprite.localData.ratio, sprite.localData.ratio, centerPoint.x, centerPoint.y)
    }

    /**
     * 更新绘制信息，每次更新Sprite的属性后需要更新信息
     */
    fun updateInfo() {
        // The text drawable is refreshed first because RenderInfo reads its duration for write or
        // type entrances.
        if (drawable is TextDrawable) {
            drawable.updateInfo()
        }
        // Can throw for spans under 500 ms, exactly as construction does.
        info = RenderInfo(sprite, drawable)
        Logger.d("updateInfo info.enterDuration = ${info.enterDuration}")
        gestureRendererPair = GestureRendererFactory.createGestureRenderer(sprite)
        enterGestureRenderer = gestureRendererPair.first
        exitGestureRenderer = gestureRendererPair.second
        val transformEffect = sprite.enterEffect
        // Only directional types are rebuilt here. Both render paths rebuild their transform again
        // when drawing.
        if (transformEffect != null && commonTransformType.contains(transformEffect.type)) {
            enterTransform = MatrixTransform(sprite, transformEffect.type, resolution.width.toInt(), resolution.height.toInt())
        }
        val effect = sprite.exitEffect
        if (effect != null && commonTransformType.contains(effect.type)) {
            exitTransform = MatrixTransform(sprite, effect.type, resolution.width.toInt(), resolution.height.toInt())
        }
    }

    /**
     * Only video and gif drawables hold resources that this method releases.
     */
    fun release() {
        if (drawable is VideoDrawable) {
            drawable.release()
        } else if (drawable is GifDrawable) {
            drawable.release()
        }
    }

    /**
     * 手绘效果，需要获取当前绘制点，一般情况下是某种类型的手绘效果
     */
    interface HandDraw {
        /**
         * Writes the current pen position into the given point. That point is later drawn together
         * with the sprite matrix, which renderDrawable passes to the gesture renderer.
         */
        fun updatePoint(point: PointF)
    }
}
