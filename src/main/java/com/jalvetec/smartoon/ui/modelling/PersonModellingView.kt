/*
 * Renders a layered figure from the part map in personModule into an offscreen bitmap, then draws
 * that bitmap onto the view through a scale matrix anchored at the top centre. Setting
 * personModule invalidates the view, and onDraw creates the bitmap and its canvas on first use,
 * then redraws every part layer unless a scale animation is running. startScaleAnim moves the
 * scale between maxScale and minScale; isStatic is shared with onDraw so the cached bitmap is
 * reused while the animation runs. getPreviewBitmap hands out that same cached bitmap.
 */
package com.jalvetec.smartoon.ui.modelling

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.SexType
import kotlin.math.min

class PersonModellingView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, def: Int) : super(
        context,
        attributeSet,
        def
    )

    var personModule: HashMap<String, ModellingPartData>? = null
        set(value) {
            field = value
            invalidate()
        }
    /**
     * True only between an animation's start and its end or cancel; while true, onDraw skips
     * redrawing the parts.
     */
    private var isStatic: Boolean = false
    /**
     * Created once, at the view's width and height, on the first onDraw; getPreviewBitmap returns
     * this object.
     */
    lateinit var staticBitmap: Bitmap
    lateinit var staticCanvas: Canvas
    private val maxScale = 1.2f
    private val minScale by lazy {
        // Integer arithmetic: a screen width of 1080 gives 540000 / 294 = 1836.
        val bodyHeight = (ViewUtils.screenWidth * 500 / 294)
        val targetHeight = ViewUtils.screenHeight - ViewUtils.navigationBarHeight - dip2px(370f)
        // Computed once, on first use.
        1.0f * targetHeight / bodyHeight
    }
    private var currentScale: Float = 1.0f
    private val scaleMatrix = Matrix()
    private val tempMatrix = Matrix()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Makes the first frame appear at maxScale, anchored at the top centre, matching
        // currentScale.
        scaleMatrix.postScale(maxScale, maxScale, w / 2f, 0.toFloat())
        currentScale = maxScale
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        initStaticBitmapAndCanvas()
        canvas.save()
        canvas.concat(scaleMatrix)
        // While the animation runs, only the scale matrix changes, so the part images are not
        // loaded again.
        if (!isStatic) {
            drawBitmap(staticCanvas)
        }
        canvas.drawBitmap(staticBitmap, 0f, 0f, null)
        canvas.restore()
    }

    fun getPreviewBitmap(): Bitmap? {
        // Null before the first draw; the bitmap returned is the live cache, and later draws
        // overwrite it.
        return if (!this::staticBitmap.isInitialized) null else {
            staticBitmap
        }
    }

    private fun initStaticBitmapAndCanvas() {
        if (!this::staticBitmap.isInitialized) {
            staticBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (!this::staticCanvas.isInitialized) {
            staticCanvas = Canvas(staticBitmap)
        }
    }

    private var animator: ValueAnimator? = null

    /**
     * isScale true shrinks from maxScale to minScale and false grows back. It returns early if
     * currentScale already equals the target, which works because the end listener assigns exactly
     * these values.
     */
    fun startScaleAnim(isScale: Boolean = false) {
        if (isScale && minScale == currentScale) return
        if (!isScale && maxScale == currentScale) return
        // Cancelling fires the old listener's cancel callback, which jumps to that animation's
        // target scale before the new animation starts from its fixed start value.
        animator?.takeIf { it.isRunning }?.apply {
            cancel()
            animator = null
        }
        animator = if (isScale) ValueAnimator.ofFloat(maxScale, minScale)
        else ValueAnimator.ofFloat(minScale, maxScale)
        animator?.run {
            duration = 500L
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    isStatic = false
                    // Stores the exact target so later equality checks in startScaleAnim match.
                    currentScale = if (isScale) minScale else maxScale
                }

                override fun onAnimationCancel(animation: Animator) {
                    val afterScale = if (isScale) minScale else maxScale
                    setScaleMatrix(afterScale)
                    isStatic = false
                }

                override fun onAnimationStart(animation: Animator) {
                    isStatic = true
                }
            })
            addUpdateListener {
                val value = it.animatedValue as Float
                setScaleMatrix(value)
            }
            start()
        }
    }

    private fun setScaleMatrix(f: Float) {
        scaleMatrix.reset()
        // Scaling about (width/2, 0) keeps the top edge fixed and the figure horizontally centred.
        scaleMatrix.postScale(f, f, width / 2f, 0f)
        currentScale = f
        invalidate()
    }

    private fun drawBitmap(canvas: Canvas) {
        try {
            personModule?.apply {
                canvas.save()
                canvas.drawColor(Color.TRANSPARENT)
                // Clears the last frame so layers from earlier part choices do not remain.
                staticBitmap.eraseColor(Color.TRANSPARENT)
                // The order sets the stacking: back hair first, front hair after glasses, and the
                // second body layer last, above the clothes.
                for (i in 0..12) {
                    when (i) {
                        0 -> draw(canvas, this, ModellingPartType.HAIR, "_0.png")//画发1
                        1 -> draw(canvas, this, ModellingPartType.BODY, ".png")//画身体
                        2 -> draw(canvas, this, ModellingPartType.FACE, ".png")//画脸
                        3 -> draw(canvas, this, ModellingPartType.EYEBROW, ".png")//画眉
                        4 -> draw(canvas, this, ModellingPartType.EYE, ".png")//画眼睛
                        5 -> draw(canvas, this, ModellingPartType.NOSE, ".png")//画鼻子
                        6 -> draw(canvas, this, ModellingPartType.MOUTH, ".png")//画嘴
                        7 -> draw(canvas, this, ModellingPartType.GLASSES, ".png")//画眼镜
                        8 -> draw(canvas, this, ModellingPartType.HAIR, "_1.png")//画发2
                        9 -> draw(canvas, this, ModellingPartType.SHOES, ".png")//画鞋子
                        10 -> draw(canvas, this, ModellingPartType.TROUSERS, ".png")//画裤子
                        11 -> draw(canvas, this, ModellingPartType.CLOTHES, ".png")//画衣服
                        12 -> draw(canvas, this, ModellingPartType.BODY, "_1.png")
                    }
                }
                canvas.restore()
            }
        } catch (e: Exception) {
            // A failing asset load or draw is only logged, so onDraw still draws whatever was in
            // the bitmap.
            e.printStackTrace()
        }
    }

    private fun draw(
        canvas: Canvas,
        mode: HashMap<String, ModellingPartData>,
        type: ModellingPartType,
        suffix: String
    ) {
        if (mode.containsKey(type.partName)) {
            val data = mode[type.partName]
            if (data != null) {
                // Uses the data's own partName, not the type's. For example, male data with
                // partName "hair", fileName "h01" and suffix "_0.png" gives
                // "modelling/male/static/hair/h01_0.png".
                val fileName = "modelling/${if (data.sex == SexType.MALE.value) "male" else "female"}/static/${data.partName}/${data.fileName}$suffix"
                val bitmap = LhBitmapManager.getAssestBitmap(context, fileName)
                // A missing asset skips this layer.
                bitmap?.apply {
                    initMatrix(this)
                    canvas.drawBitmap(this, tempMatrix, null)
                }
            }
        }
    }

    private fun initMatrix(bitmap: Bitmap) {
        // Computed only from the first bitmap drawn; every later part reuses the same scale and
        // offset, whatever its own size.
        if (tempMatrix.isIdentity) {
            val scaleX = width * 1.0f / bitmap.width
            val scaleY = height * 1.0f / bitmap.height
            val scale = min(scaleX, scaleY)
            tempMatrix.postScale(scale, scale)
            val dx = width - bitmap.width * scale
            val dy = height - bitmap.height * scale
            // Fits the bitmap inside the view and centres it. For a 1080x1920 view and a 540x1200
            // bitmap, the scale is min(2, 1.6) = 1.6, giving 864x1920, shifted by (108, 0).
            tempMatrix.postTranslate(dx / 2, dy / 2)
        }
    }
}
