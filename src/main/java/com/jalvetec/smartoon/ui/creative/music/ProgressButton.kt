/*
 * A button that shows download status as its text. While downloading, it fills a grey rounded
 * background with a darker bar. Setting progress derives a whole percent, and any change in that
 * percent switches the state to DOWNLOADING. The state setter rewrites the label. Callers must set
 * NOT_INIT or DOWNLOADED themselves.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.smartoon.R

class ProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
  : AppCompatButton(context, attrs, defStyleAttr) {
  /**
   * Treated as a fraction: 0.42 gives percent 42 and a bar filling 42% of the width.
   */
  var progress: Float = 0.0f
    set(value) {
      field = value
      percent = (100 * value).toInt()
    }
  /**
   * Starting at -1 means the first progress value, even 0, counts as a change and enters
   * DOWNLOADING.
   */
  private var percent: Int = -1
    set(value) {
      // An unchanged percent leaves the state alone. So once the state is DOWNLOADED, a repeated
      // progress value does not revert the label.
      if (field != value) {
        field = value
        state = State.DOWNLOADING
      }
    }
  private val backgroundPaint by lazy {
    Paint().apply {
      flags = Paint.ANTI_ALIAS_FLAG
      color = 0xFFD9D9D9.toInt()
      style = Paint.Style.FILL
    }
  }
  private val processPaint by lazy {
    Paint().apply {
      flags = Paint.ANTI_ALIAS_FLAG
      color = 0xFFB5B5B5.toInt()
      style = Paint.Style.FILL
    }
  }
  private val maskPaint by lazy {
    Paint().apply {
      xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }
  }
  var state: State = State.NOT_INIT
    set(value) {
      field = value
      this.text = when (value) {
        State.NOT_INIT -> context.getText(R.string.add)
        // The percent setter assigns its field before setting the state, so this shows the new
        // value.
        State.DOWNLOADING -> "$percent%"
        State.DOWNLOADED -> context.getText(R.string.use)
      }
    }

  override fun onDraw(canvas: Canvas) {
    // The outer layer isolates the button, so the SRC_ATOP mask below blends only with this
    // background.
    val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), dip2px(4f).toFloat(), dip2px(4f).toFloat(), backgroundPaint)

    if (state == State.DOWNLOADING) {
      // On restore, this layer is composited with SRC_ATOP. The bar therefore shows only where
      // background pixels exist, which clips it to the rounded corners.
      val maskSaveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
      canvas.drawColor(Color.TRANSPARENT)
      canvas.drawRect(0f, 0f, width * progress, height.toFloat(), processPaint)
      canvas.restoreToCount(maskSaveCount)
    }

    canvas.restoreToCount(saveCount)

    // The label is drawn last, on top of the background and bar.
    super.onDraw(canvas)
  }

  enum class State {
    NOT_INIT,
    DOWNLOADING,
    DOWNLOADED
  }
}
