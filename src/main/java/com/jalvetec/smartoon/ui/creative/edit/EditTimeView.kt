/*
 * Lets the user set the current sprite's start and end time on a range slider that spans the scene
 * duration, with two labels that follow the thumbs. updateInfo loads its values from the shared
 * SceneEntitySetMgr state, onRangeChanged writes drags back into that same sprite, and both end in
 * updateTimeTextOffset.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.RangeSeekBar
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import kotlinx.android.synthetic.main.widget_item_edit_time.view.*

class EditTimeView @JvmOverloads constructor(
    ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(ctx, attributeSet, defStyle), RangeSeekBar.OnRangeChangedListener {
    private var editCallback: CreativeFragment.EditCallback? = null
    private val TAG = javaClass.simpleName

    init {
        LayoutInflater.from(ctx).inflate(R.layout.widget_item_edit_time, this, true)
        // Registering this view as the listener sends every thumb drag to onRangeChanged.
        rangeSeekBar.setOnRangeChangedListener(this)
    }

    fun updateInfo() {
        rangeSeekBar.setMinValue(0f)
        rangeSeekBar.setMaxValue(SceneEntitySetMgr.mScene.duration)
        // The last argument is twice the duration's whole seconds, e.g. 5.5 s gives 10, since
        // toInt truncates.
        rangeSeekBar.setRules(
            0f,SceneEntitySetMgr.mScene.duration,1f,SceneEntitySetMgr.mScene.duration.toInt()*2
        )
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        if(sprite != null) {
            rangeSeekBar.setLeftValue(sprite.startTime)
            rangeSeekBar.setRightValue(sprite.localData.endTime)
            updateTimeTextOffset(sprite.startTime, sprite.localData.endTime)
        }
        // Thumb offsets are only known after layout, so position the labels once laid out
        rangeSeekBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val range = rangeSeekBar.getCurrentRange()
                updateTimeTextOffset(range[0], range[1])
                // The listener removes itself, so it runs once per updateInfo call; each call adds
                // a fresh one.
                rangeSeekBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onRangeStart() {
    }

    // Changes the shared sprite directly: a drag from 1.0 to 3.5 sets startTime to 1.0, endTime to
    // 3.5 and stayEffect.duration to 2.5. With no current sprite, only the labels move.
    override fun onRangeChanged(view: RangeSeekBar, min: Float, max: Float) {
        eventU("material_click_single_present_time")
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        sprite?.let {
            it.startTime = min
            it.localData.endTime = max
            it.stayEffect.duration=max-min
        }
        updateTimeTextOffset(min, max)
    }

    // Sets each label's left margin to its thumb's offset and shows the time to one decimal, e.g.
    // 3.46 becomes "3.5s"; requestLayout makes the changed margin take effect.
    private fun updateTimeTextOffset(min: Float, max: Float) {
        val leftOffset = rangeSeekBar.getLeftSB().getOffset()
        var layoutParams = startTimeTv.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin = leftOffset.toInt()
        startTimeTv.text = String.format("%.1fs", min)
        startTimeTv.requestLayout()
        val rightOffset = rangeSeekBar.getRightSB().getOffset()
        layoutParams = endTimeTv.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin = rightOffset.toInt()
        endTimeTv.text = String.format("%.1fs", max)
        endTimeTv.requestLayout()
    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        editCallback = callback
    }
}
