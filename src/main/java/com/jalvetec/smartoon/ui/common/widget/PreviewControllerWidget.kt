/*
 * Wraps a preview view with an overlay bar (background, seek bar, play button) that a tap on the
 * preview shows or hides. bindEvent links preview callbacks to the seek bar and play icon, and
 * turns play-state changes into PreviewState events for the host's listeners. Showing the bar
 * starts a 3500 ms RxJava timer that hides it on the main thread, and each interaction restarts
 * that timer.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.PreviewWidget
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.widget_preview_controller_layout.view.*
import java.util.concurrent.TimeUnit

class PreviewControllerWidget(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Time of the latest timer restart, checked when the timer fires.
     */
    var lastTime = 0L
    private val CONTROLLER_SHOW_DURATION = 3500L
    /**
     * At most one auto-hide timer is pending, because timerController disposes the previous one
     * first.
     */
    private var controllerDisposable: Disposable? = null
    //预览控制层是否显示播放按钮
    var isShowPlayBtn: Boolean = true

    private var completeListener: (() -> Unit)? = null

    var onClickPalyListener: (() -> Unit)? = null

    private var stateChangeListener: ((PreviewState) -> Unit)? = null

    //横屏优化模板的预览区域布局
    private fun setNormalLayoutParams(){
        preview.apply {
            val lp = layoutParams as LayoutParams
            lp.width = LayoutParams.MATCH_PARENT
            // Height 0 lets ConstraintLayout size the preview from its constraints and the
            // "W,9:16" ratio.
            lp.height = 0
            lp.leftToLeft = LayoutParams.PARENT_ID
            lp.rightToRight = LayoutParams.PARENT_ID
            lp.leftMargin = ViewUtils.dip2px(0f)
            lp.rightMargin = ViewUtils.dip2px(0f)
            lp.topMargin = ViewUtils.dip2px(160f)
            lp.dimensionRatio = "W,9:16"
            layoutParams = lp   //onMeasure 操作 对w嗯h重新测量
        }
    }

    //控制栏是否可用(定制业务)
    var isEnableControllerLayout = true
        set(value) {
            // Every assignment, true or false, removes the tap toggle, turns off seeking and shows
            // the bar; the stored value only decides whether hideController may hide it.
            field = value
            preview.setOnClickListener(null)
            seekBar.isEnableSeek = false
            setVisible(true, bottom_bg, seekBar)
        }


    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_preview_controller_layout, this)
        preview.templateModel = SceneEntitySetMgr.mTemplateModel
        // Preloads frame 0 once the preview has a size, then removes itself so this runs on the
        // first layout pass only.
        preview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                preview.internalPreLoad(0).subscribe {
                    preview.invalidate()
                }
                preview.viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        })
        bindEvent()
        if (SceneEntitySetMgr.mTemplateModel.optimized == ValueOf.TemplateOptimized.horizontal) {
            setNormalLayoutParams()
        }
    }

    private fun bindEvent() {
        preview.setOnClickListener {
            // bottom_bg visibility stands for the whole bar: a tap hides it and drops the timer,
            // or shows it and starts the countdown.
            if (bottom_bg.visibility == View.VISIBLE) {
                hideController()
                cancelController()
            } else {
                showController()
                timerController()
            }
        }
        // The seek range comes from preview.duration as it is when the widget is built.
        seekBar.setDuration(preview.duration)
        preview.onTimeUpdate { time ->
            Logger.d(time.toString())
            seekBar.setTime(time)
        }
        preview.onPlayStateChange { isPlaying ->
            iv_play.setImageResource(if (isPlaying) R.drawable.ic_pause_small else R.drawable.ic_play_small)
            Logger.d("isEnd = ${preview.isEnd}")
            // An end takes precedence over the playing flag, so stopping at the end reports END
            // and fires completeListener instead of PAUSE.
            if (preview.isEnd) {
                completeListener?.invoke()
                stateChangeListener?.invoke(PreviewState.END)
            } else {
                if (isPlaying) {
                    stateChangeListener?.invoke(PreviewState.PLAYING)
                } else {
                    stateChangeListener?.invoke(PreviewState.PAUSE)
                }
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Whether playback ran when the drag began, so onStopTrackingTouch resumes only in
            // that case.
            var isPlaying: Boolean = false

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // A progress change made by the user seeks the preview and restarts the hide
                // timer.
                if (!fromUser) return
                preview.time = progress
                timerController()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isPlaying = preview.isPlaying()
                preview.pause()
                showController()
                timerController()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isPlaying) {
                    preview.start()
                }
                timerController()
            }
        })
        iv_play.setOnClickListener {
            // onClickPalyListener runs only when starting, before preview.start; the timer
            // restarts either way.
            if (preview.isPlaying()) {
                preview.pause()
            } else {
                onClickPalyListener?.invoke()
                preview.start()
            }
            timerController()
        }
    }

    //外部设置 点击播放逻辑
    fun addOnClickPalyListener(clickBlock: (() -> Unit)) {
        onClickPalyListener = clickBlock
    }

    fun cancelPreview() {
        preview.cancelPreview()
    }

    private fun showController() {
        if (isShowPlayBtn) {
            setVisible(true, bottom_bg, seekBar, iv_play)     //显示播放按钮
        } else {
            setVisible(true, bottom_bg, seekBar)     //不显示播放按钮
        }
    }

    private fun cancelController() {
        // Only a live timer is disposed and cleared; an already disposed one keeps its reference
        // until timerController replaces it.
        controllerDisposable?.apply {
            if (!isDisposed) {
                controllerDisposable?.dispose()
                controllerDisposable = null
            }
        }
    }

    private fun hideController() {
        // While isEnableControllerLayout is false, this never hides the bar.
        if (isEnableControllerLayout) {
            setVisible(false, bottom_bg, seekBar, iv_play)
        }
    }

    private fun timerController() {
        lastTime = System.currentTimeMillis()
        cancelController()
        controllerDisposable =
            Observable.timer(CONTROLLER_SHOW_DURATION, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Elapsed time is re-checked against lastTime: with a restart at t=1000 and
                    // another at t=3000, a fire at 4500 sees 1500 ms and keeps the bar.
                    if (System.currentTimeMillis() - lastTime >= CONTROLLER_SHOW_DURATION) {
                        hideController()
                    }
                }

    }

    fun updateVolume() {
        preview.updateVolume()
    }

    fun updateSound() {
        preview.updateSound()
    }

    fun startPreview(isReset: Boolean = false,isClipContent: Boolean = false,isPlaySound: Boolean = true) {
        preview.start(isReset, isClipContent, isPlaySound)
        // Playback starts with the bar hidden and no pending timer, so it stays hidden until the
        // preview is tapped.
        hideController()
        cancelController()
    }

    fun pausePreview() {
        preview.pause()
    }

    fun setOnStateChangeListener(listener: ((PreviewState) -> Unit)) {
        this.stateChangeListener = listener
    }

    fun setOnCompleteListener(listener: (() -> Unit)) {
        this.completeListener = listener
    }

    fun resetTime() {
        // Moves only the seek bar to 0; the preview's own time is left as it is.
        seekBar.setTime(0)
    }
}
