/*
 * Draws a selection frame with handles over one sprite of the scene held by SceneEntitySetMgr, and
 * turns touches on this view into selecting, dragging, rotating and scaling that sprite by editing
 * its matrix. onTouchEvent sends down, move and up events to onDown, onMove and the tap checks.
 * Events with more than one pointer also go to ScaleHelper, which pans and zooms a bound
 * MaterialScaleLayout and maps screen points into sprite space. setState and setData load the
 * chosen sprite's viewbox, matrix and rotation into fields that the gesture code changes and
 * writes back to the sprite's local data. Each gesture phase is reported through
 * OnControllerCallback so the host can redraw the sprite by its list index.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.android.laihuabase.R
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.measureText
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.MaterialScaleLayout
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.orhanobut.logger.Logger

/**
 * Draws through a software layer set in init. While enabled, onTouchEvent returns true for every
 * event; when disabled it returns false and takes no part in the gesture.
 */
class ElementControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * True when the latest down landed on a sprite other than mSprite. In that case a tap in edit
     * mode switches the selection, and moving does not drag the current sprite.
     */
    private var changeSelectedSprite = false
    val TAG = ElementControllerView::class.java.simpleName
    var controllerCallback: OnControllerCallback? = null
    /**
     * Private copy of the gesture's down event, made with MotionEvent.obtain and dropped by
     * cancel. isConsideredTap measures the up event against it.
     */
    private var currentDownEvent: MotionEvent? = null
    /**
     * Accumulated rotation in degrees. setData loads it from localData.rotate, and postRotate
     * grows it and writes it back; drawing and handle hit tests use it.
     */
    var currentRotateDegree: Float = 0f
    /**
     * Set on the first drag move so onStartDrag fires once per gesture. The up branch reports
     * onStopDrag and clears it.
     */
    var isDragging: Boolean = false
    /**
     * Set by isUnderView when the down point lies inside some sprite, and reset by cancel. The up
     * branch and the drag branch depend on it.
     */
    var isInRect: Boolean = false
    /**
     * Same once-per-gesture guard, here for onStartScaleAndRotate and onStopScaleAndRotate, shared
     * by the corner and side handles.
     */
    var isScale = false
    /**
     * Text height measured on the previous side-handle step. The next height divided by it gives
     * the vertical scale step.
     */
    private var lastH: Float = 0f
    /**
     * Finger-to-anchor distance from the previous step. The new distance divided by it is the
     * scale increment, e.g. 100 then 120 gives 1.2.
     */
    var lastLength: Float = 0f
    /**
     * Angle of the finger around the left-top vertex on the previous step; onMove rotates by the
     * change from it.
     */
    var lastRotateDegree: Float = 0f
    var mSprite: Sprite? = null
    /**
     * Width of one measured glyph at the text sprite's font size. Side-handle drags stop narrowing
     * the text once its width is at or below this.
     */
    private var minTextW: Int = 0
    /**
     * Copy of the last up event, kept for the double-tap timing and distance test.
     */
    private var previousUpEvent: MotionEvent? = null
    /**
     * Sprite found under the last down by isUnderView. setCurrentSprite selects it and then clears
     * it; a non-tap up in idle state also clears it.
     */
    private var shouldSelectedSprite: Sprite? = null
    private var viewBox = RectF()
    private var viewMatrix = Matrix()
    /**
     * Pivot for rotation and uniform scaling, placed by midPointToStartPoint halfway between the
     * left-top vertex and the touch point. diagonalLength measures the finger's distance from it.
     */
    var midpoint = PointF()
    /**
     * Uniform scale product, seeded from localData.scaleX and multiplied by each corner-handle
     * step in postScale.
     */
    var currentScale: Float = 1.0f
    /**
     * Per-axis scale products used when text is resized with the side handles; setData resets both
     * to 1 for text sprites.
     */
    private var currentScaleX: Float = 1.0f
    private var currentScaleY: Float = 1.0f
    /**
     * Lowest uniform scale the corner handle may shrink to. With minDistance 40 px and a 200 by
     * 100 viewbox it is max(0.2, 0.4) = 0.4. It is recomputed only when both sides exceed
     * minDistance.
     */
    private var minScale: Float = 1.0f
    private val minDistance = dip2px(40f)
    /**
     * Draw filter that clears no flags and sets bitmap filtering; drawRect applies it before the
     * handle drawables paint.
     */
    var mSetfil: PaintFlagsDrawFilter = PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG)

    /**
     * Paint set to the text sprite's font size in setData. It measures the glyph width and the
     * wrapped text height.
     */
    private val checkTextPaint: TextPaint by lazy {
        TextPaint(Paint.ANTI_ALIAS_FLAG)
    }
    //<editor-fold desc="手势参数">
    private var initialMotionX = mutableMapOf<Int, Float>()
    private var initialMotionY = mutableMapOf<Int, Float>()
    private var lastMotionX = mutableMapOf<Int, Float>()
    private var lastMotionY = mutableMapOf<Int, Float>()
    private val touchSlop by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }
    //</editor-fold>

    private val controllerInfo = ControllerInfo()
    /**
     * The side circles are drawn only when controllerInfo enables orientation scaling, which
     * setData does for text sprites.
     */
    private val leftSideCircleDrawable = LeftSideCircleDrawable()
    private val rightSideCircleDrawable = RightSideCircleDrawable()
    private val rectStrokeDrawable by lazy {
        RectStrokeDrawable()
    }
    /**
     * Corner handle; setData swaps its icon ids to the rotate thumb for text sprites.
     */
    private val resizeDrawable by lazy {
        ResizeDrawable(
            context,
            R.drawable.icon_scale_thumb_normal,
            R.drawable.icon_scale_thumb_pressed
        )
    }
    /**
     * Edit button, drawn for photo frames and for local video, GIF and image sprites. A tap on it
     * is reported through editSingleTap.
     */
    private val editDrawable by lazy {
        EditPhotoFrameDrawable(
            context,
            R.drawable.ic_photo_frame_add,
            R.drawable.ic_photo_frame_add
        )
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawRect(canvas)
    }

    /**
     * Draws nothing in idle state, while ScaleHelper is both scaling and moving the layout, or
     * when no sprite is loaded. Otherwise it clips to the helper's bounds if there are any and
     * maps viewBox through viewMatrix. It then refreshes controllerInfo with those vertices and
     * the rotation and lets each drawable paint from it. save and restore keep the clip, filter
     * and scale out of later drawing.
     */
    fun drawRect(canvas: Canvas) {
        if (state != STATE_EDIT || (scaleHelper.isScale && scaleHelper.isMove())) {
            return
        }
        if (mSprite == null){
            return
        }
        canvas.save()
        val bounds: RectF? = scaleHelper.getbounds()
        if (bounds != null) {
            canvas.clipRect(bounds)
        }
        canvas.setDrawFilter(mSetfil)
        var s = mSprite
        // For a sprite flagged isDelete, the canvas is scaled by localData.ratio about the
        // midpoint of the first and fourth transformed vertices, so the frame is drawn at that
        // ratio.
        if (s!!.localData.isDelete) {
            var viewbox = s!!.localData.viewbox
            var ponit =
                scaleHelper.transformVertexs(viewMatrix, viewbox)
            val mx = (ponit[6] + ponit[0]) / 2
            val my = (ponit[7] + ponit[1]) / 2
            var s = mSprite
            if (s != null && s!!.localData.isDelete) {
                canvas.scale(
                    s!!.localData.ratio,
                    s!!.localData.ratio,
                    mx,
                    my
                )
            }
        }
        val vertexs = scaleHelper.transformVertexs(viewMatrix, viewBox)
        // controllerInfo is refreshed on every draw, so the drawables paint at the current
        // geometry.
        controllerInfo.updateInfo(vertexs, currentRotateDegree)
        rectStrokeDrawable.onDraw(canvas, controllerInfo)
        resizeDrawable.onDraw(canvas, controllerInfo)
        if (s is PhotoFrameSprite) {
            editDrawable.onDraw(canvas, controllerInfo)
        } else if (s!!.isLocal && (s is VideoSprite || s is GifSprite || s is ImageSprite)) {
            editDrawable.onDraw(canvas, controllerInfo)
        }
        if (controllerInfo.isEnableLandscapeOrPortraitOrientationScaling) {
            leftSideCircleDrawable.onDraw(canvas, controllerInfo)
            rightSideCircleDrawable.onDraw(canvas, controllerInfo)
        }
        canvas.restore()
    }

    private fun getBounds(vertexs: FloatArray): RectF {
        val srcR = RectF(0f, 0f, resizeDrawable.iconWidth * 5f, resizeDrawable.iconWidth * 1f)
        val dstR = RectF()
        val iconMatrix = Matrix()
        iconMatrix.postTranslate(vertexs[0], vertexs[1] - resizeDrawable.iconWidth)
        iconMatrix.postRotate(currentRotateDegree, vertexs[0], vertexs[1])
        iconMatrix.mapRect(dstR, srcR)
        return dstR
    }




    /**
     * ScaleHelper receives this view and two callbacks that forward to onStartScaleLayout and
     * onStopScaleLayout. It holds the layout's pan and zoom state, the clip bounds, and the
     * screen-to-sprite point mapping used below.
     */
    private val scaleHelper: ScaleHelper = ScaleHelper(context, this, {
        controllerCallback?.onStartScaleLayout()
    }, {
        controllerCallback?.onStopScaleLayout()
    })
    //<editor-fold desc="对 {@link MaterialScaleLayout} 进行手势处理">
    fun bindScaleLayout(materialScaleLayout: MaterialScaleLayout) =
        scaleHelper.bindScaleLayout(materialScaleLayout)
    //</editor-fold>


    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val action = event.actionMasked
        val pointerCount = event.pointerCount
        // cancel runs first on a down so that state left by an earlier gesture, such as icon touch
        // flags and pointer history, does not carry into this one.
        if (action == MotionEvent.ACTION_DOWN) {
            cancel()
        }
        // With two or more pointers, ScaleHelper also sees the event and the switch below still
        // runs. onMove skips the handle branches while the helper reports isScale.
        if (pointerCount > 1) {
            scaleHelper.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The down is consumed even when onDown finds no hit, so this view receives the
                // rest of the gesture; isTouching records the hit result.
                controllerInfo.isTouching = onDown(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                onMove(event)
            }
            MotionEvent.ACTION_UP -> {
                // Idle state. A second tap-up on a sprite within the double-tap window selects
                // that sprite at once and reports doubleTap. A single tap posts SINGLE_TAP after
                // DOUBLE_TAP_TIMEOUT ms, so a following tap can cancel it. An up that is not a tap
                // drops the candidate and stays idle.
                if (state == STATE_IDLE) {
                    if (isInRect && isDoubleTap(event, previousUpEvent)) {
                        setCurrentSprite()
                        mSprite?.let{
                            controllerCallback?.doubleTap(it)
                        }

                    } else if (isInRect && isConsideredTap(event, currentDownEvent)) {
                        handler.sendEmptyMessageDelayed(SINGLE_TAP, DOUBLE_TAP_TIMEOUT)
                    } else if (isInRect && !isConsideredTap(event, currentDownEvent)) {
                        shouldSelectedSprite = null
                        setState(STATE_IDLE)
                    }
                } else {
                    // Edit state. A tap on the current sprite reports doubleSelected, plus
                    // editSingleTap when the down hit the edit icon. A tap on another sprite
                    // selects that sprite. An up that hit no sprite and no handle clears the
                    // selection.
                    if (isInRect && isConsideredTap(event, currentDownEvent) && !changeSelectedSprite) {
                        mSprite?.let {
                            controllerCallback?.doubleSelected(it)
                        }
                        if (editDrawable.isTouchIn) {
                            mSprite?.let {
                                controllerCallback?.editSingleTap(it)
                            }
                            // 单击 编辑按钮
                        }
                    } else if (isInRect && isConsideredTap(event, currentDownEvent) && changeSelectedSprite) {
                        setCurrentSprite()
                    } else if (!isInRect && !resizeDrawable.isTouchIn && !leftSideCircleDrawable.isTouchIn
                        && !rightSideCircleDrawable.isTouchIn
                        && !editDrawable.isTouchIn
                    ) {
                        shouldSelectedSprite = null
                        setState(STATE_IDLE)
                    }
                }

                // The stop callbacks fire here, before cancel, so each start reported during the
                // gesture gets its matching stop.
                if (isDragging) {
                    controllerCallback?.onStopDrag(event.getX(0), event.getY(0))
                    isDragging = false
                }
                if (isScale) {
                    controllerCallback?.onStopScaleAndRotate()
                    isScale = false
                }
                // Kept for isDoubleTap on the next up; cancel then resets the per-gesture state.
                previousUpEvent = MotionEvent.obtain(event)
                cancel()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                saveInitialMotion(event.getX(), event.getY(), pointerId)
            }
            MotionEvent.ACTION_CANCEL -> cancel()
            // Only the lifted pointer's history is dropped; the remaining pointers keep their
            // positions.
            MotionEvent.ACTION_POINTER_UP -> clearMotionHistory(
                event.getPointerId(event.actionIndex)
            )
        }
        return true
    }

    /**
     * Loads a sprite into the controller. It marks the sprite selected, takes its viewbox, matrix,
     * rotation and scale, and picks the handle icons for its type.
     */
    fun setData(model: Sprite) {
        mSprite = model
        val data = model.localData
        val isText = model is TextSprite
        // Side handles are enabled for text sprites only.
        controllerInfo.isEnableLandscapeOrPortraitOrientationScaling = isText

        data.isSelect = true
        viewBox = data.viewbox
        viewMatrix = data.matrix
        currentRotateDegree = data.rotate
        controllerInfo.showReplaceBtn = data.showReplaceBtn
        currentScale = data.scaleX

        // minScale is recomputed only when both viewbox sides exceed minDistance; otherwise the
        // previous value remains.
        if (viewBox.width() > minDistance && viewBox.height() > minDistance) {
            minScale = Math.max(minDistance / viewBox.width(), minDistance / viewBox.height())
        }

        if (isText) {
            model as TextSprite
            checkTextPaint.textSize = model.font.fontSize
            // Index 0 of the result for one glyph becomes the lower limit for the text width.
            minTextW = measureText("作", checkTextPaint)[0]

            val textSize = measureText(
                model.text, model.localData.viewbox.width().toInt(),
                checkTextPaint
            )
            val viewbox = model.localData.viewbox

            // Index 1 of the wrapped-text measurement is used as the height. The bottom of the
            // viewbox returned by localData is moved so the frame's height matches the text.
            viewbox.bottom = viewbox.top + textSize[1]

            viewBox = viewbox
            // Starting height for the vertical ratio in onMove; both axis scale products restart
            // at 1.
            lastH = viewbox.height()
            currentScaleX = 1f
            currentScaleY = 1f

        }
        resizeDrawable.normalId = (
            if (isText) R.drawable.ic_rotate_thumb_normal else R.drawable.icon_scale_thumb_normal
        )
        resizeDrawable.pressedId = (
            if (isText) R.drawable.ic_rotate_thumb_normal else R.drawable.icon_scale_thumb_pressed
        )
        val isPhotoFrame = model is PhotoFrameSprite
        editDrawable.normalId = (
            if (isPhotoFrame) R.drawable.ic_photo_frame_add
            else if (model.isLocal) R.drawable.ic_edit_replace
            else R.drawable.ic_edit_replace
        )
        editDrawable.pressedId = (
            if (isPhotoFrame) R.drawable.ic_photo_frame_add
            else if (model.isLocal) R.drawable.ic_edit_replace
            else R.drawable.ic_edit_replace
        )
    }

    /**
     * Distance from the first pointer, mapped into sprite space, to midpoint. The corner handle's
     * scale step is the ratio of two successive values.
     */
    private fun diagonalLength(event: MotionEvent): Float = sideLength(event, midpoint)

    /**
     * In STATE_IDLE the frame is not drawn and a down only hit-tests sprites. In STATE_EDIT the
     * frame is drawn, and the handles and dragging are active.
     */
    val STATE_IDLE = 0
    val STATE_EDIT = 1

    private var state = STATE_IDLE


    private val SINGLE_TAP = 1
    /**
     * Longest press, in ms, that still counts as a tap.
     */
    private val TAP_TIMEOUT =2000
    /**
     * Delay in ms after a tap-up before the single tap selects; also the longest gap between two
     * ups for a double tap.
     */
    private val DOUBLE_TAP_TIMEOUT: Long = 300
    /**
     * Shortest gap in ms between the two ups of a double tap.
     */
    private val DOUBLE_TAP_MIN_TIME = 40
    private val doubleTapSlop: Int
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. On SINGLE_TAP it selects shouldSelectedSprite only if that is still set, so a
     * non-tap up or an earlier selection in between prevents the delayed selection.
     */
    private inner class GestureHandler : Handler() {

        override fun handleMessage(msg:  Message) {

            if ((msg.what == SINGLE_TAP) && shouldSelectedSprite != null
            ) {

                setCurrentSprite()
            }
        }
    }
    private var handler=  GestureHandler()

    /**
     * A pending SINGLE_TAP means the previous tap-up happened under DOUBLE_TAP_TIMEOUT ago. The
     * message is removed whether or not the test passes, so no delayed single-tap selection
     * follows this up.
     */
    private fun isDoubleTap(upEvent: MotionEvent?, previousUpEvent: MotionEvent?): Boolean {
        val isDoubleTapTime = handler.hasMessages(SINGLE_TAP)
        if (isDoubleTapTime) {
            handler.removeMessages(SINGLE_TAP)
        }
        return upEvent != null && previousUpEvent != null && isDoubleTapTime && isConsideredDoubleTap(
            previousUpEvent,
            upEvent
        )
    }

    /**
     * A tap means the press lasted at most TAP_TIMEOUT ms and the finger stayed within touchSlop.
     * Distances are compared as squares of int-truncated coordinates: with touchSlop 8, a move of
     * (5, 6) gives 61 < 64 and is a tap, while (6, 6) gives 72 and is not.
     */
    private fun isConsideredTap(upEvent: MotionEvent?, downEvent: MotionEvent?): Boolean {
        if (upEvent == null || downEvent == null) {
            return false
        }

        if (upEvent.eventTime - downEvent.eventTime > TAP_TIMEOUT) {
            return false
        }

        val deltaX = upEvent.x.toInt() - downEvent.x.toInt()
        val deltaY = upEvent.y.toInt() - downEvent.y.toInt()
        return deltaX * deltaX + deltaY * deltaY < touchSlop * touchSlop
    }

    /**
     * A double tap means the two ups are 40 to 300 ms apart and their int-truncated positions are
     * closer than doubleTapSlop, again compared as squares.
     */
    private fun isConsideredDoubleTap(
        firstUp: MotionEvent?,
        secondUp: MotionEvent?
    ): Boolean {
        if (firstUp == null || secondUp == null) {
            return false
        }

        val isNotHeldLongEnough = secondUp.eventTime - firstUp.eventTime <= DOUBLE_TAP_TIMEOUT
        val isNotTooQuick = secondUp.eventTime - firstUp.eventTime >= DOUBLE_TAP_MIN_TIME
        return if (isNotHeldLongEnough && isNotTooQuick) {
            val deltaX = firstUp.x.toInt() - secondUp.x.toInt()
            val deltaY = firstUp.y.toInt() - secondUp.y.toInt()
            deltaX * deltaX + deltaY * deltaY < doubleTapSlop * doubleTapSlop
        } else false
    }

    /**
     * doubleTapSlop is a val with no initializer, so it must be assigned here from
     * ViewConfiguration. The software layer type is set for all drawing of this view.
     */
    init {
        val configuration = ViewConfiguration.get(context)
        doubleTapSlop = configuration.scaledDoubleTapSlop
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }


    /**
     * Idle clears the manager's selection and reports cancelSelected. Edit loads the manager's
     * current sprite through setData and reports materialSelected; if there is none, the state
     * still changes but nothing is loaded. The view redraws in both cases.
     */
    fun setState(state: Int) {
        this.state = state
        if (state == STATE_IDLE) {
            SceneEntitySetMgr.clearSelectedSprite()
            controllerCallback?.cancelSelected()
        } else {
            SceneEntitySetMgr.getCurrentSprite()?.let {
                setData(it)
                controllerCallback?.materialSelected(it)
            }
        }
        invalidate()
    }

    /**
     * Switches to edit when SceneEntitySetMgr has a current sprite, otherwise to idle.
     */
    fun toggleState() {
        if (SceneEntitySetMgr.getCurrentSprite() == null) {
            setState(STATE_IDLE)

        } else {
            setState(STATE_EDIT)
        }
    }

    /**
     * Resets per-gesture state: pointer history, the hit flag, the saved down event, every icon's
     * touch flag, and ScaleHelper's scale and move flags. isDragging and isScale are not reset
     * here; the up branch clears them before calling this.
     */
    fun cancel() {
        clearMotionHistory()
        isInRect = false
        controllerInfo.isTouching = false
        currentDownEvent = null
        clearIconTouchState(
            editDrawable,
            leftSideCircleDrawable,
            rightSideCircleDrawable,
            resizeDrawable
        )
        scaleHelper.isScale = false
        scaleHelper.setMoveLayoutState(false)

    }


    //<editor-fold desc="手势处理">

    private fun clearMotionHistory() {
        initialMotionX.clear()
        initialMotionY.clear()
        lastMotionX.clear()
        lastMotionY.clear()
    }

    private fun clearMotionHistory(pointerId: Int) {
        initialMotionX.remove(pointerId)
        initialMotionY.remove(pointerId)
        lastMotionX.remove(pointerId)
        lastMotionY.remove(pointerId)
    }

    /**
     * Clears the isTouchIn flag that each icon drawable set in onDown; onMove and the up branch
     * read these flags.
     */
    private fun clearIconTouchState(vararg iconDrawables: IconDrawable) {
        iconDrawables.forEach {
            it.isTouchIn = false
        }
    }

    /**
     * Returns whether the down hit something to track, and refuses a down outside ScaleHelper's
     * bounds. Otherwise it refreshes the frame vertices for hit tests, maps the point into sprite
     * space, and saves pointer history and a copy of the event. Idle state only hit-tests sprites.
     * Edit state checks the corner handle, then the edit icon, then the side circles for text.
     */
    private fun onDown(event: MotionEvent): Boolean {
        var bounds = scaleHelper.getbounds()
        if (bounds != null && !bounds!!.contains(event.getX(), event.getY())){
            return false
        }

        val vertexs = getVertexPoints(viewBox, viewMatrix)
        controllerInfo.updateInfo(vertexs, currentRotateDegree)

        val point = scaleHelper.transformEventPoint(event.x, event.y)
        val eventX = point.x
        val eventY = point.y
        var pointerId = event.getPointerId(0)
        saveInitialMotion(event.x, event.y, pointerId)
        currentDownEvent = MotionEvent.obtain(event)
        if (state == STATE_IDLE) {
            return isUnderView(eventX, eventY)
        }
        if (state == STATE_EDIT) {
            val data = mSprite
            if (data != null) {
                // Corner handle: the start angle, pivot and start distance are recorded for
                // onMove. diagonalLength has to follow midPointToStartPoint because it measures
                // from midpoint.
                if (resizeDrawable.isTouchIn(eventX, eventY, controllerInfo)) {
                    lastRotateDegree = rotationToStartPoint(eventX, eventY)
                    midPointToStartPoint(eventX, eventY)
                    lastLength = diagonalLength(event)
                    return true
                }

                // Only sets the icon's flag for the up branch; it does not end the hit test.
                editDrawable.isTouchIn(eventX, eventY, controllerInfo)

                if (data is TextSprite) {
                    // The left circle anchors on the centre of the right side (width, height / 2),
                    // and the right circle on the centre of the left side, both mapped through
                    // viewMatrix. The opposite edge is the reference for the finger distance.
                    if (leftSideCircleDrawable.isTouchIn(eventX, eventY, controllerInfo)) {
                        midPointToStartPoint(eventX, eventY)
                        val rightCenter =
                            MatrixUtils.getPointByMatrix(
                                viewMatrix,
                                viewBox.width(),
                                viewBox.height() / 2
                            )
                        lastLength = sideLength(event, rightCenter)
                    } else if (rightSideCircleDrawable.isTouchIn(eventX, eventY, controllerInfo)) {
                        midPointToStartPoint(eventX, eventY)
                        val leftCenter =
                            MatrixUtils.getPointByMatrix(
                                viewMatrix,
                                0f,
                                viewBox.height() / 2
                            )
                        lastLength = sideLength(event, leftCenter)
                    } else if (!isUnderView(eventX, eventY)) {
                        return false
                    }
                    return true
                }
            }
            // Only its side effects on isInRect, shouldSelectedSprite and changeSelectedSprite are
            // used; onDown then returns true.
            isUnderView(eventX, eventY)
        }
        return true
    }

    /**
     * Hit-tests sprites from the end of the scene list back to the start, so where sprites
     * overlap, the one later in the list wins. On a hit it records the candidate and whether it
     * differs from mSprite. isInRect is reset first, so a miss leaves it false.
     */
    private fun isUnderView(x: Float, y: Float): Boolean {
        isInRect = false
        val scene = SceneEntitySetMgr.mScene
        for (i in scene.sprites.size.minus(1) downTo 0) {
            Logger.d("i = $i")
            val sprite = scene.sprites[i]
            val src = sprite.localData.matrix
            val viewbox = sprite.localData.viewbox
            if (isInMatrix(x, y, src, viewbox)) {
                shouldSelectedSprite = sprite
                changeSelectedSprite = mSprite != null && mSprite != sprite

                isInRect = true
                return true
            }
        }
        return false
    }


    private fun getUnderSprite(event: MotionEvent): Sprite? {
        val scene = SceneEntitySetMgr.mScene
        for (i in scene.sprites.size.minus(1) downTo 0) {
            val sprite = scene.sprites[i]
            val src = Matrix(sprite.localData.matrix)
            val viewbox = sprite.localData.viewbox
            if (isInMatrix(event, src, viewbox)) {
                return sprite
            }
        }
        return null
    }

    private fun isDoubleSelected(x: Float, y: Float): Boolean {
        SceneEntitySetMgr.getCurrentSprite()?.let {
            val scene = SceneEntitySetMgr.mScene
            for (i in scene.sprites.size.minus(1) downTo 0) {
                Logger.d("i = $i")
                val curSprite = scene.sprites[i]
                val src = Matrix(it.localData.matrix)
                val viewbox = curSprite.localData.viewbox
                if (isInMatrix(x, y, src, viewbox)) {
                    if (curSprite == it) {
                        return true
                    }
                }
            }
        }
         return false
    }

    /**
     * Four vertices as eight floats in x, y pairs, filled by MatrixUtils from the rect and matrix.
     */
    private fun getVertexPoints(rect: RectF, matrix: Matrix): FloatArray {
        val vertexPoints = FloatArray(8)
        MatrixUtils.getVertexPoints(vertexPoints, matrix, rect)
        return vertexPoints
    }

    /**
     * A new pointer starts with its last position equal to its initial one, so its first move
     * delta is measured from the down point.
     */
    private fun saveInitialMotion(x: Float, y: Float, pointerId: Int) {
        initialMotionX[pointerId] = x
        initialMotionY[pointerId] = y
        lastMotionX[pointerId] = x
        lastMotionY[pointerId] = y
    }

    /**
     * Runs at the end of every onMove, so the next drag or pan delta covers a single event.
     */
    private fun saveLastMotion(ev: MotionEvent) {
        val pointerCount = ev.pointerCount
        for (i in 0 until pointerCount) {
            val pointerId = ev.getPointerId(i)
            val x = ev.getX(i)
            val y = ev.getY(i)
            lastMotionX[pointerId] = x
            lastMotionY[pointerId] = y
        }
    }


    /**
     * Works only in edit state and while ScaleHelper is not scaling. The first matching branch
     * acts: corner handle (rotate and scale), side circles (text resize), or the current sprite's
     * body (drag). After that, one pointer that went down off every sprite and handle pans the
     * layout.
     */
    private fun onMove(event: MotionEvent): Boolean {

        if (state == STATE_EDIT && !scaleHelper.isScale) {
            //resize icon
            if (resizeDrawable.isTouchIn) {
                if (!isScale) {
                    controllerCallback?.onStartScaleAndRotate()
                    isScale = true
                }
                val point = scaleHelper.transformEventPoint(event.x, event.y)
                val eventX = point.x
                val eventY = point.y
                // The rotation step is the change in the finger's angle around the left-top
                // vertex, doubled and applied about midpoint. The angle is re-read after rotating,
                // so the next step starts from the new matrix.
                val rotateDegree = rotationToStartPoint(eventX, eventY) - lastRotateDegree
                postRotate(rotateDegree * 2)
                lastRotateDegree = rotationToStartPoint(eventX, eventY)
                val incremental = diagonalLength(event) / lastLength
                lastLength = diagonalLength(event)
                // Uniform scaling skips text sprites. Growth is always allowed, but shrinking
                // stops at minScale: currentScale 0.5, minScale 0.4 and a step of 0.75 would give
                // 0.375, so the step is skipped.
                if (mSprite !is TextSprite && (incremental > 1 || currentScale * incremental >= minScale)) {
                    postScale(incremental)
                }
                callBack()
                invalidate()
            } else if (leftSideCircleDrawable.isTouchIn || rightSideCircleDrawable.isTouchIn) {
                if (!isScale) {
                    controllerCallback?.onStartScaleAndRotate()
                    isScale = true
                }
                //如果是手001勢縮放 平移的話,要點還是會在matrix上某一點,而不是手指的某一點
                val leftBottom = MatrixUtils.getPointByMatrix(
                    viewMatrix,
                    if (leftSideCircleDrawable.isTouchIn) viewBox.width() else 0f,
                    viewBox.height() / 2
                )

                val length = sideLength(event, leftBottom)

                val needScaleX = currentScaleX * viewBox.width()
                // When the width (currentScaleX times the viewbox width) is at or below minTextW
                // and the finger is not moving away, the step is 1. The text then stops narrowing
                // but can still widen: minTextW 30, width 28, and a length of 90 after 95 give 1.
                val incremental = if ((needScaleX) <= minTextW && length <= lastLength) {
                    1f
                } else {
                    length / lastLength
                }
                val data = mSprite
                var incrementalH = 1f
                if (data != null && data is TextSprite) {
                    // The text is re-measured, wrapped at the width from before this step. The
                    // vertical step is the new height over lastH, e.g. 40 after 20 gives 2.
                    val textSize = measureText(
                        data.text,
                        needScaleX.toInt(),
                        checkTextPaint
                    )
                    val h = textSize[1].toFloat()
                    incrementalH = h / lastH
                    lastH = h
                }

                lastLength = length
                postScale(event, leftBottom, incremental, incrementalH)

            } else if (isInRect && !changeSelectedSprite) {
                if (!isDragging) {
                    controllerCallback?.onStartDrag()
                    isDragging = true
                }
                val pointerId = event.getPointerId(0)
                val moveX = event.getX(0)
                val moveY = event.getY(0)
                // The drag delta since the previous event is divided by ScaleHelper's scale so the
                // sprite keeps pace with the finger on a zoomed layout: 30 px at scale 1.5 moves
                // the matrix by 20.
                var dx = (moveX - lastMotionX[pointerId]!!) / scaleHelper.getScale()
                var dy = (moveY - lastMotionY[pointerId]!!) / scaleHelper.getScale()

                viewMatrix.postTranslate(dx, dy)

                // onDragging receives this view's size and the raw finger position; the host is
                // then asked to redraw the sprite by its index.
                controllerCallback?.onDragging(width, height, moveX, moveY)
                mSprite?.let {
                    callback(it)
                }
                invalidate()
            }


        }

        // Pan path, in either state. With one pointer and a down that hit no sprite and no handle,
        // this first waits for the finger to pass touchSlop from its down point. ScaleHelper then
        // enters move state, and each later move pans the layout by the raw delta.
        if (event.pointerCount != 1) {

        } else {
            if (!resizeDrawable.isTouchIn && !leftSideCircleDrawable.isTouchIn
                && !rightSideCircleDrawable.isTouchIn && !isInRect && initialMotionY.isNotEmpty() && initialMotionY.isNotEmpty()
            ) {
                if (scaleHelper.isMove()) {
                    val pointerId = event.getPointerId(0)
                    val moveX = event.getX(0)
                    val moveY = event.getY(0)

                    var dx = moveX - lastMotionX[pointerId]!!
                    var dy = moveY - lastMotionY[pointerId]!!

                    scaleHelper.move(dx, dy)
                    invalidate()
                } else {
                    val pointerId = event.getPointerId(0)
                    val moveX = event.getX(0)
                    val moveY = event.getY(0)

                    var dx = moveX - initialMotionX[pointerId]!!
                    var dy = moveY - initialMotionY[pointerId]!!

                    if (dx * dx + dy * dy > touchSlop * touchSlop) {
                        scaleHelper.setMoveLayoutState(true)
                    }
                }
            }
        }
        saveLastMotion(event)
        //</editor-fold>
        return true
    }


    //<editor-fold desc="设置当前选中的一个控件 for OnHandleListener">
    private fun setCurrentSprite() {
        SceneEntitySetMgr.clearSelectedSprite()
        val scene = SceneEntitySetMgr.mScene
        for (i in scene.sprites.size.minus(1) downTo 0) {
            val sprite = scene.sprites[i]
            if (sprite == shouldSelectedSprite) {
                sprite.localData.isSelect = true
            }
        }
        setState(STATE_EDIT)
        shouldSelectedSprite = null
    }
    //</editor-fold>
    //<editor-fold desc="设置当前选中的一个控件 for OnHandleListener">
    private fun setCurrentSprite(x: Float, y: Float) {
        SceneEntitySetMgr.clearSelectedSprite()
        val scene = SceneEntitySetMgr.mScene
        for (i in scene.sprites.size.minus(1) downTo 0) {
            val sprite = scene.sprites[i]
            var isInMatrix =
                isInMatrix(x, y, Matrix(sprite.localData.matrix), sprite.localData.viewbox)
            if (isInMatrix) {
                sprite.localData.isSelect = isInMatrix
                return
            }
        }

    }
    //</editor-fold>

    //<editor-fold desc="缩放 并回调">for with ScaleEvent and TextSprite
    private fun postScale(event: MotionEvent, point: PointF, scaleX: Float, scaleY: Float) {// 绕起始点的缩放
        currentScaleX *= scaleX
        currentScaleY *= scaleY
        // Rotate back to axis alignment about midpoint, scale about the anchor rotated back with
        // it, then rotate again. This keeps a non-uniform scale along the sprite's own axes
        // instead of the screen axes.
        val anchor = floatArrayOf(point.x, point.y)
        Matrix().apply { setRotate(-currentRotateDegree, midpoint.x, midpoint.y) }.mapPoints(anchor)
        viewMatrix.postRotate(-currentRotateDegree, midpoint.x, midpoint.y)
        viewMatrix.postScale(scaleX, scaleY, anchor[0], anchor[1])
        viewMatrix.postRotate(currentRotateDegree, midpoint.x, midpoint.y)
        mSprite?.let {

            it.localData.scaleX = currentScaleX
            it.localData.scaleY = currentScaleY
            callback(it)
        }
        invalidate()
    }
    //</editor-fold>

    //<editor-fold desc="检测icon在 显示顶部还是底部(默认顶部)">
    private fun checkIconGravity() {
        val localR = getBounds(controllerInfo.vertexs)
        controllerInfo.gravity = if (localR.top > 0 && localR.bottom < this.height) {
            Gravity.TOP
        } else {
            Gravity.BOTTOM
        }
    }
    //</editor-fold>

    //<editor-fold desc="判断点是否在viewBox内">
    private fun isInMatrix
                (event: MotionEvent, matrix: Matrix, rect: RectF): Boolean {
        return MatrixUtils.isInRectByMatrixOfPoint(
            matrix, rect,
            event.getX(0), event.getY(0)
        )
    }

    private fun isInMatrix
                (x: Float, y: Float, matrix: Matrix, rect: RectF): Boolean {
        return MatrixUtils.isInRectByMatrixOfPoint(
            matrix, rect,
            x, y
        )
    }
    //</editor-fold>

    //<editor-fold desc="计算点与左上顶点连线与水平线的夹角">
    private fun rotationToStartPoint(x: Float, y: Float): Float {
        val leftTop = FloatArray(2)
        MatrixUtils.getLeftTopVertex(leftTop, viewMatrix)
        val dx = x - leftTop[0]
        val dy = y - leftTop[1]
        return Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
    }
    //</editor-fold>

    //<editor-fold desc="计算中点">
    private fun midPointToStartPoint(x: Float, y: Float) {
        val leftTop = FloatArray(2)
        MatrixUtils.getLeftTopVertex(leftTop, viewMatrix)
        midpoint.set((leftTop[0] + x) / 2, (leftTop[1] + y) / 2)
    }
    //</editor-fold>

    //<editor-fold desc="计算单侧的长度">
    private fun sideLength(event: MotionEvent, toSidePoint: PointF): Float {
        // toSidePoint is in sprite space, so the finger is mapped there first.
        val point = scaleHelper.transformEventPoint(event.getX(0), event.getY(0))
        // Euclidean distance through hypot. Only pointer index 0 is used, so extra fingers do not
        // change handle scaling.
        return Math
            .hypot(
                (point.x - toSidePoint.x).toDouble(),
                (point.y - toSidePoint.y).toDouble()
            )
            .toFloat()
    }
    //</editor-fold>

    private fun callBack() {
        mSprite?.let {
            callback(it)
        }
    }

    //<editor-fold desc="回调sprite,更新view">
    fun callback(sprite: Sprite) {
        val from = SceneEntitySetMgr.mScene.sprites.indexOf(sprite)
        controllerCallback?.invalidateCallback(from)
    }
    //</editor-fold>

    //<editor-fold desc="添加点击事件">
    fun addOnHandleClickListener(controllerCallback: OnControllerCallback) {
        this.controllerCallback = controllerCallback
    }
    //</editor-fold>


    interface OnControllerCallback {
        fun onStartScaleAndRotate()
        fun onStopScaleAndRotate()
        fun onStartDrag()
        fun onStopDrag(touchX: Float, touchY: Float)
        fun onDragging(width: Int, height: Int, touchX: Float, touchY: Float)
        fun onStartScaleLayout()
        fun onStopScaleLayout()
        fun materialSelected(model: Sprite)
        fun editSingleTap(model: Sprite)
        fun doubleSelected(model: Sprite)
        fun doubleTap(model: Sprite)
        fun invalidateCallback(from: Int)
        fun cancelSelected()
    }

    /**
     * Uniform scale about midpoint; both local scale fields receive the product. It neither
     * redraws nor calls back; onMove does both after it.
     */
    fun postScale(scale: Float) {
        viewMatrix.postScale(scale, scale, midpoint.x, midpoint.y)
        currentScale *= scale
        mSprite?.let {
            it.localData.scaleX = currentScale
            it.localData.scaleY = currentScale
        }
    }
    /**
     * Rotation about midpoint. The accumulated degree is not wrapped to any range and is written
     * to localData.rotate. Like postScale, it does not redraw.
     */
    fun postRotate(rotateDegree: Float) {
        viewMatrix.postRotate(rotateDegree, midpoint.x, midpoint.y)
        currentRotateDegree += rotateDegree
        mSprite?.let {
            it.localData.rotate = currentRotateDegree
        }
    }

}
