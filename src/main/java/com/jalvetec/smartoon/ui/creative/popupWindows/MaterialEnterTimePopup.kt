/*
 * Lets the user pick a sprite's visible time span with a two-thumb range slider in a bottom popup,
 * and writes each change straight into the sprite object. The constructor inflates the layout,
 * sizes the popup, and bounds the slider by the current scene's duration. It seeds the thumbs from
 * the sprite's existing start and end times. Slider callbacks update the sprite's start, end and
 * stay duration, then move the two time labels under the thumbs. The labels are also placed once
 * after the first layout pass.
 */
package com.jalvetec.smartoon.ui.creative.popupWindows

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.RangeSeekBar
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger

/**
 * Callbacks arrive from the slider because this popup registers itself as its range listener.
 */
class MaterialEnterTimePopup(
    ctx: Context,
    private var sprite:Sprite
) : BasePopupWindows(ctx) , RangeSeekBar.OnRangeChangedListener{

    val TAG = javaClass.simpleName
    lateinit var rangeSeekBar:RangeSeekBar
    lateinit var startTimeTv:TextView
    lateinit var endTimeTv:TextView

    init {
        val contentView = LayoutInflater.from(ctx).inflate(
            R.layout.popup_material_enter_time, null, false
        ).apply {
            rangeSeekBar = findViewById(R.id.rangeSeekBar)
            startTimeTv = findViewById(R.id.startTimeTv)
            endTimeTv = findViewById(R.id.endTimeTv)
        }
        contentView?.let {
            setContentView(it)
        }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewUtils.dip2px(155f)
        setAnimationStyle(R.style.bottom_enter)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The slider spans 0 to the scene duration, e.g. 0..10 for a 10-second scene. Thumbs start
        // at the sprite's current start and end.
        rangeSeekBar.run {
            setMinValue(0f)
            setMaxValue(SceneEntitySetMgr.mScene.duration)
            setRules(0f, SceneEntitySetMgr.mScene.duration, 1f,
                SceneEntitySetMgr.mScene.duration.toInt()
            )
            setLeftValue(sprite.startTime)
            setRightValue(sprite.localData.endTime)
            setOnRangeChangedListener(this@MaterialEnterTimePopup)

            // The labels are first placed only after global layout, when the thumb offsets come
            // from the laid-out slider. The listener then removes itself so it runs once.
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val pair = getCurrentRange()
                    updateTimeTextOffset(pair[0], pair[1])
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    override fun onRangeStart() {
        TODO("not implemented")
    }

    /**
     * Mutates the shared sprite in place on every change. No confirm step exists, so closing the
     * popup keeps the last values.
     */
    override fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float) {
        eventU("material_click_single_present_time")
        sprite.startTime = min
        sprite.localData.endTime = max
        // Stay duration is the span length, e.g. min 2 and max 7 give 5.
        sprite.stayEffect.duration = max - min
        Logger.t(TAG).d("设置元素的停留时间 => %f ~ %f，停留时间 => %f", sprite.startTime, sprite.localData.endTime, sprite.stayEffect.duration)
        updateTimeTextOffset(min, max)
    }

    /**
     * Both labels must sit in a ConstraintLayout; the casts below throw otherwise.
     */
    private fun updateTimeTextOffset(min:Float, max:Float){
        //更新起始时间的UI
        rangeSeekBar.run {
            val offset = leftSB.offset
            (startTimeTv.layoutParams as ConstraintLayout.LayoutParams).let {
                Logger.t(TAG).d("offset => %f", offset)
                // The label's left margin follows the thumb offset, so the text slides with its
                // thumb.
                it.leftMargin = offset.toInt()
                // Seconds are truncated, not rounded, so 2.9 shows "2s".
                startTimeTv.text = "${min.toInt()}s"
                startTimeTv.requestLayout()
            }
            //更新结束时间的UI
            val offset2 = rightSB.offset
            (endTimeTv.layoutParams as ConstraintLayout.LayoutParams).let {
                Logger.t(TAG).d("offset => %f", offset2)
                // The right label uses the right thumb's offset in the same way.
                it.leftMargin = offset2.toInt()
                endTimeTv.text = "${max.toInt()}s"
                endTimeTv.requestLayout()
            }
        }
    }
}
