/*
 * Abstract base for creative stickers built on StickerView that carries each element's resource
 * path, duration, animation type and thumbnail. It also tracks where a drawing hand should appear
 * on screen. Subclasses must report their resource type and may supply an animation, an end play
 * time and their own hand mapping. The translation fields redraw the view whenever they are
 * assigned.
 */
package com.jalvetec.laihuabase.creative.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.ViewGroup
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.effect.BaseAnimation
import com.jalvetec.laihuabase.creative.widget.StickerView
import com.orhanobut.logger.Logger

abstract class CreativeBaseView : StickerView {

    /**
     * Becomes true once either setHandDraw overload runs and is never reset here.
     */
    protected var drawHand: Boolean = false
    open var endPlayTime: Float = 0f
        protected set
    /**
     * Subtracted from the mapped hand position, so the hand image can be anchored away from its
     * top-left corner.
     */
    var handOffsetY: Float = 0f
    var handOffsetX: Float = 0f

    private var isTrySetGlobal: Boolean = false

    var thumbnails: Bitmap? = null
    private val isDrawPaint: Boolean = true

    /**
     * Each assignment also overwrites mResourceName with the same value.
     */
    var resourcePath: String? = null
        set(value) {
            field = value
            mResourceName = field
        }
    var resourceDuration: Long = 0L

    fun setType(tp: Type) {
    }

    var originResourcePath: String? = null
        private set
    var svgSource: Int = -1
    private var mResourceName: String? = null
    /**
     * 获取资源类型
     */
    abstract fun getResourceType(): String?

    /**
     * 元素的动画类型
     */
    var elementAnimationType: String = ValueOf.ElementsAniType.none
        private set
    protected var mHandX: Float = 0f
    protected var mHandY: Float = 0f

    /**
     * Assigning it calls invalidate() so the next onDraw sees the new offset.
     */
    var translationalAnimationX: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    var translationalAnimationY: Float = 0f
        set(value) {
            field = value
            Logger.d("ty = %f", value)
            invalidate()
        }

    open val elementAnimation: BaseAnimation?
        get() = null

    /**
     * 将(x, y)经视图矩阵变换后减去偏移量,作为手的位置
     */
    protected open fun setHandDraw(x: Float, y: Float) {
        drawHand = true
        // The point is widened to a 1x1 square so it can be mapped through viewMatrix as a Path.
        // For example, if viewMatrix only translates by (10,20), point (5,5) gives bounds
        // (15,25,16,26), so the hand goes to (15,25) minus the offsets.
        var rectF = RectF(x, y, x + 1, y + 1)
        val path = Path()
        path.addRect(rectF, Path.Direction.CW)
        path.transform(viewMatrix)
        path.computeBounds(rectF, false)
        mHandX = rectF.left - handOffsetX
        mHandY = rectF.top - handOffsetY
    }

    protected fun setHandDraw(x: Float, y: Float, rotate: Float) {
        drawHand = true
        var rectF = RectF(x, y, x + 1, y + 1)
        val path = Path()
        path.addRect(rectF, Path.Direction.CW)
        // Same mapping as the two-argument overload, but through a copy of viewMatrix.
        val matrix = Matrix(viewMatrix)
        path.transform(matrix)
        path.computeBounds(rectF, false)
        mHandX = rectF.left - handOffsetX
        mHandY = rectF.top - handOffsetY
    }

    fun setAnimType(mAnimType: String) {
        elementAnimationType = mAnimType
    }

    fun tryCleanReplyOn() {
        Logger.t(getTAG()).d("tryCleanReplyOn : ")
        // Detaches this view from its parent. The cast throws if the parent is not a ViewGroup.
        if (parent != null) {
            (parent as ViewGroup).removeView(this)
        }
    }

    fun setmOriginResourcePath(mOriginResourcePath: String) {
        originResourcePath = mOriginResourcePath
    }

    enum class Type {
        DRAWING,
        SHOW,
        SCRATCH,
        TRANSLATIONAL
    }

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * attrs must be non-null, because the !! throws NullPointerException otherwise.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs!!) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs!!, defStyleAttr) {
        init()
    }

    private fun init() {}

    fun computeEndTime(startPlayTime: Long) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    public open fun onDestroy() {}


}
