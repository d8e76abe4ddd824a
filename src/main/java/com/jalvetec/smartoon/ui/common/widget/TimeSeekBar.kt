/*
 * Shows a playback time and total duration as mm:ss labels. They sit beside either a draggable
 * SeekBar or a plain progress bar, chosen by isEnableSeek. setDuration sets the range, and setTime
 * moves whichever bar is active.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.jalvetec.framework.utils.getS
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.time_seek_bar.view.*

class TimeSeekBar @JvmOverloads constructor(
    context: Context,
    var attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // sb is made INVISIBLE rather than removed, so its layout space is kept, while pb is toggled
    // through setVisible with the opposite flag.
    var isEnableSeek: Boolean = true
        set(value) {
            field = value
            if (value) {
                sb.visibility = View.VISIBLE
            } else {
                sb.visibility = View.INVISIBLE
            }
            pb.setVisible(!isEnableSeek)
        }

    init {
        // Inflation must come first, because parseAttr assigns isEnableSeek through its setter,
        // which touches sb and pb.
        LayoutInflater.from(context).inflate(R.layout.time_seek_bar, this)
        parseAttr()
        sb.setVisible(isEnableSeek)
        pb.setVisible(!isEnableSeek)
    }

    private fun parseAttr() {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.TimeSeekBar, 0, 0)
        isEnableSeek = typedArray.getBoolean(R.styleable.TimeSeekBar_enable_seek, true)
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        // Only one wrapper is kept, so each call replaces the last; the time label updates before
        // the caller's callback runs.
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setTime(progress)
                listener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                listener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                listener.onStopTrackingTouch(seekBar)
            }
        })
    }

    // duration is in milliseconds, as toTimeStr expects; only the labels are reset, not progress.
    fun setDuration(duration: Int) {
        sb.max = duration
        pb.max = duration
        tv_time.text = getS(R.string.zero_time)
        tv_duration.text = toTimeStr(duration)
    }

    fun setTime(time: Int) {
        if (isEnableSeek) {
            sb.progress = time
        } else {
            pb.progress = time
        }
        tv_time.text = toTimeStr(time)
    }

    // Always take the full width offered by the parent
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec)
    }

    private fun toTimeStr(timeMs: Int): String {
        fun Int.pad() = if (this < 10) "0$this" else "$this"

        // Partial seconds are dropped and minutes are not capped: 125000 ms gives "02:05", 3725000
        // ms gives "62:05".
        val seconds = timeMs / 1000
        val minute = seconds / 60
        val second = seconds % 60
        return "${minute.pad()}:${second.pad()}"
    }
}
