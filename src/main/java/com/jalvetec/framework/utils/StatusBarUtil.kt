/*
 * Styles the system status bar in several ways: a solid or shaded colour, a translucent or
 * transparent bar over content laid out beneath it, and the light-bar flag for dark icons. Two
 * vendor hooks are reached through reflection and report false where the hook does not exist.
 * Every change goes through the activity's window and its decor view flags, so later calls build
 * on the flags that earlier calls left.
 */
package com.jalvetec.framework.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

object StatusBarUtil {

    fun getStatusBarHeight(context: Context?): Int = ViewUtils.getStatusBarHeight()

    /**
     * Colours the status bar; alpha (0..255) darkens the colour by that much black.
     */
    fun setColor(activity: Activity, color: Int, alpha: Int) {
        // Each channel is scaled by 1 - alpha/255 and the result is opaque. For example, pure red
        // with alpha 112 gives a red of 143; alpha 0 keeps the colour and 255 gives black.
        val a = 1 - alpha / 255f
        val shaded = Color.argb(255, (Color.red(color) * a).toInt(), (Color.green(color) * a).toInt(), (Color.blue(color) * a).toInt())
        activity.window.apply {
            // Clearing the translucent flag and asking to draw system bar backgrounds is what lets
            // statusBarColor take effect.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = shaded
        }
    }

    /**
     * Lays the content under a status bar of black at the given alpha.
     */
    fun setTranslucent(activity: Activity, alpha: Int) {
        activity.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // ORing keeps flags set earlier, such as the light-bar flag. The two layout flags let
            // the content extend under the bar while the insets stay fixed.
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // alpha becomes the colour's own alpha, so 0 gives a fully clear bar.
            statusBarColor = Color.argb(alpha, 0, 0, 0)
        }
    }

    /**
     * A fully transparent status bar over the content; the page pads its own views (the
     * needOffsetView, when given, is moved down by the bar's height).
     */
    fun setTransparentForImageViewInFragment(activity: Activity, needOffsetView: View?) {
        setTranslucent(activity, 0)
        // The bar height is added to the view's existing top padding, so calling this twice pads
        // the view twice.
        needOffsetView?.let { ViewUtils.setPaddingTop(it, it.paddingTop + getStatusBarHeight(activity)) }
    }

    /**
     * Dark status bar icons (for light bars) when dark is true.
     */
    fun setStatusBarDarkModeOfVersionM(activity: Activity, dark: Boolean = true) {
        val decor = activity.window.decorView
        // Clearing with and/inv removes only the light-bar bit and leaves the other flags as they
        // were.
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /**
     * MIUI's own flag for dark status bar icons; false where the window has no such call.
     */
    fun MiuiSetStatusBarDarkMode(darkmode: Boolean, activity: Activity): Boolean {
        return try {
            val clazz = activity.window.javaClass
            val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            // The field is static, so the object passed to getInt is ignored.
            val flag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
            val setExtraFlags = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            // The second argument is a mask holding only the dark-mode bit, so only that bit is
            // set (flag) or cleared (0).
            setExtraFlags.invoke(activity.window, if (darkmode) flag else 0, flag)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Flyme's own flag for dark status bar icons; false where the system has no such field.
     */
    fun FlymeSetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        if (window == null) return false
        return try {
            val lp = window.attributes
            val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
            val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
            darkFlag.isAccessible = true
            meizuFlags.isAccessible = true
            val bit = darkFlag.getInt(null)
            var value = meizuFlags.getInt(lp)
            // Sets or clears only the dark-icon bit in the window's attribute flags.
            value = if (dark) value or bit else value and bit.inv()
            meizuFlags.setInt(lp, value)
            // Assigning the attributes back is what makes the window apply the changed flags.
            window.attributes = lp
            true
        } catch (e: Exception) {
            false
        }
    }
}
