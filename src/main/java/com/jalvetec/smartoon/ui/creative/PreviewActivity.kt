/*
 * Full-screen playback of the template held in SceneEntitySetMgr, opened either for one scene or
 * for the whole template through the companion helpers, which pass a type extra. init sets up the
 * preview view, wires the controls in bindEvent, and then starts playback and the controller
 * timer. A 5-second ValueAnimator serves as a hide timer: starting it shows the bottom controller
 * and overlays, and its end or cancel hides them. The seek bar, time label and play button follow
 * the preview through its time and play-state callbacks.
 */
package com.jalvetec.smartoon.ui.creative

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.function.PullDownInject
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.click
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import android.view.animation.LinearInterpolator
import kotlinx.android.synthetic.main.activity_preview.*
import java.text.DecimalFormat

class PreviewActivity : BaseActivity<BasePresenter>() {

    companion object {

        private const val TYPE_KEY = "type"

        private const val TYPE_SINGLE = 0
        private const val TYPE_GLOBAL = 1

        fun singlePreview(context: Context) {
            val intent = Intent(context, PreviewActivity::class.java).apply {
                putExtras(bundleOf(TYPE_KEY to TYPE_SINGLE))
            }
            context.startActivity(intent)
        }

        fun globalPreview(context: Context) {
            val intent = Intent(context, PreviewActivity::class.java).apply {
                putExtras(bundleOf(TYPE_KEY to TYPE_GLOBAL))
            }
            context.startActivity(intent)
        }

    }

    /**
     * Null only when the intent has no extras; if extras exist without the key, getInt gives 0,
     * which equals TYPE_SINGLE.
     */
    private val mType: Int? by lazy {
        intent.extras?.getInt(TYPE_KEY)
    }

    /**
     * The animated value is never read; only the listener callbacks matter, so a tap can end the
     * countdown early through end().
     */
    private val controllerEngine: ValueAnimator by lazy {
        ValueAnimator.ofInt(3).setDuration(5_000).also {
            it.interpolator = LinearInterpolator()
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationCancel(animation: Animator) {
                    setControllerVisible(false)
                }

                override fun onAnimationStart(animation: Animator) {
                    setControllerVisible(true)
                }
            })
        }
    }


    override fun init(savedInstanceState: Bundle?) {
        // Horizontal templates get a W,9:16 dimension ratio in place of the layout's own.
        if (SceneEntitySetMgr.mTemplateModel.optimized == ValueOf.TemplateOptimized.horizontal) {
            (preview.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "W,9:16"
        }
        preview.isEnableWatermark = true
        // Any type other than TYPE_SINGLE, including a missing one, plays the whole template
        // model.
        if (mType == null || mType != TYPE_SINGLE) {
            preview.templateModel = SceneEntitySetMgr.mTemplateModel
        } else {
            preview.setSinglePreview(SceneEntitySetMgr.mTemplateModel, SceneEntitySetMgr.mScene)
        }
        bindEvent()
        preview.progress = 0f
        // Playback and the controller countdown begin together, 400 ms after init.
        preview.postDelayed({
            preview.start()
            controllerEngine.start()
        }, 400)
    }

    private fun bindEvent() {
        iv_fullscreen_pull.click {
            onBackPressed()
        }

        preview.setOnClickListener {
            toggleController()
        }
        // Shared by the play button and the seek listener, so taps on play are ignored while the
        // user drags the seek bar.
        var inSeek = false
        iv_control_play.clickSelect(R.drawable.ic_pause_small, R.drawable.ic_play_small) {
            if (!inSeek) {
                togglePlay()
            }
        }

        // Set once, so the seek bar's units are the preview's time units.
        seekBar.max = preview.duration

        preview.onTimeUpdate {
            val time = preview.time
            // Times are treated as milliseconds, so a duration of 125000 gives 2 minutes and 5
            // seconds, shown as "02:05".
            val duration = ((preview.duration / 1_000 / 60).toLong() to (preview.duration / 1_000 % 60).toLong()).let { pair ->
                val df = DecimalFormat("00")
                "${df.format(pair.first)}:${df.format(pair.second)}"
            }
            val currentTime = ((time / 1_000 / 60).toLong() to (time / 1_000 % 60).toLong()).let { pair ->
                val df = DecimalFormat("00")
                "${df.format(pair.first)}:${df.format(pair.second)}"
            }
            tv_time.text = "$currentTime/$duration"
            seekBar.progress = time
        }

        preview.onPlayStateChange {
            // Selected means not playing; togglePlay reads this flag to decide between pause and
            // start.
            iv_control_play.isSelected = !it
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Records whether playback was running when the drag began, so that only then does it
            // resume when the drag ends.
            var isPlaying: Boolean = false
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                preview.time = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                inSeek = true
                isPlaying = preview.isPlaying()
                preview.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                inSeek = false
                if (isPlaying) {
                    preview.start()
                }
            }
        })

        PullDownInject.inject(this) {
            onBackPressed()
        }
    }

    /**
     * end() runs onAnimationEnd at once and hides the controls. start() shows them and begins a
     * new 5-second countdown.
     */
    private fun toggleController(){
        if(bottom_controller.visibility == View.VISIBLE){
            controllerEngine.end()
        }else{
            controllerEngine.start()
        }
    }

    internal fun setControllerVisible(visible: Boolean){
        setVisible(visible, bottom_controller, iv_fullscreen_pull, iv_top_shadow, iv_bottom_shadow)

    }

    private fun togglePlay() {
        // Selected means paused, so this branch runs while playing.
        if (iv_control_play.isSelected) {
            preview.pause()
        } else {
            preview.start()
        }
    }

    /**
     * Playback is paused whenever the screen leaves the foreground, and the fade-in/down-out
     * transition is applied on the way out.
     */
    override fun onPause() {
        super.onPause()
        preview.pause()
        overridePendingTransition(R.anim.fade_in, R.anim.down_out)
    }

    override fun getResId(): Int {
        return R.layout.activity_preview
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the preview when the activity is destroyed, after the pause already done in
        // onPause.
        preview.cancelPreview()
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        // Hides navigation, makes the status bar transparent and fixes the screen in portrait.
        activityConfig.apply {
            hideNavigation = true
            statusBarTransparent = true
            portraitScreenOrientation = true
        }
    }


}
