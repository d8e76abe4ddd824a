/*
 * A base for full-screen dialog fragments. Subclasses name a layout in getResId, set options on
 * builder in initFragmentConfig during onCreate, and set up their views in init once the view
 * exists. onStart applies the options to the dialog and its window: outside-touch cancelling,
 * background, animation, full-screen size and optionally hidden system bars. The back key goes to
 * onBack, which by default dismisses and allows state loss.
 */
package com.jalvetec.laihuabase.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * DialogFragment 基类：onCreate 里读取配置（builder），视图创建后调用 init，返回键交给 onBack
 */
abstract class BaseDialogFragment : DialogFragment() {
    val TAG: String = javaClass.simpleName

    /**
     * There is one config per fragment, and every property and setter here writes to it. Only
     * onStart reads it, so a change made later takes effect the next time onStart runs.
     */
    val builder = DialogFragmentConfig()

    var animationStyle: Int
        get() = builder.animationStyle
        /**
         * JvmName keeps this setter from clashing with setAnimationStyle(Int), which has the same
         * JVM signature; the same applies to backgroundRes.
         */
        @JvmName("animationStyleValue") set(value) { builder.animationStyle = value }

    var backgroundRes: Int
        get() = builder.backgroundRes
        @JvmName("backgroundResValue") set(value) { builder.backgroundRes = value }

    fun setAnimationStyle(style: Int) {
        builder.animationStyle = style
    }

    fun setBackgroundRes(res: Int) {
        builder.backgroundRes = res
    }

    abstract fun getResId(): Int

    abstract fun init(savedInstanceState: Bundle?)

    /**
     * 在 onCreate 中调用
     */
    open fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {}

    /**
     * 返回键，默认关闭
     */
    open fun onBack() {
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentConfig(builder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // When the fragment has no dialog, none of the dialog or window setup is done.
        val dialog = dialog ?: return
        dialog.setCanceledOnTouchOutside(builder.outSideFinish)
        // onBack runs only on key up, but both the down and the up of the back key are reported as
        // consumed. The dialog's own cancel therefore never sees the back key, while other keys
        // pass through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) onBack()
            keyCode == KeyEvent.KEYCODE_BACK
        }
        dialog.window?.apply {
            // With no background resource the window is made transparent, so only the layout's own
            // background shows.
            if (builder.backgroundRes != 0) setBackgroundDrawableResource(builder.backgroundRes)
            else setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (builder.animationStyle != 0) setWindowAnimations(builder.animationStyle)
            // The window is made to fill the screen on every start, whatever size the layout's
            // root asks for.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            if (builder.hideSystemUI) {
                // Lays the content out behind the system bars and hides them; with the sticky
                // immersive flag, a swipe shows them only for a while.
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    class DialogFragmentConfig {
        var animationStyle = 0
        var backgroundRes = 0
        /** 点击外部关闭 */
        var outSideFinish = false
        /** 隐藏状态栏和导航栏 */
        var hideSystemUI = false

        /**
         * JvmName lets Java callers chain builder.outSideFinish(true).hideSystemUI(true), since
         * the plain setter names would clash with the property setters.
         */
        @JvmName("outSideFinish")
        fun setOutSideFinish(outSideFinish: Boolean): DialogFragmentConfig {
            this.outSideFinish = outSideFinish
            return this
        }

        @JvmName("hideSystemUI")
        fun setHideSystemUI(hideSystemUI: Boolean): DialogFragmentConfig {
            this.hideSystemUI = hideSystemUI
            return this
        }
    }
}
