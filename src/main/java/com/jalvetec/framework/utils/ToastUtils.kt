/*
 * Shows toast messages from any thread by posting each one to the main looper, using the injected
 * application as context. The limited variants drop blank text and calls the lazy TooFastChecker
 * rejects, then reuse plain show. Top and custom-view toasts share the toast field, and each
 * cancels the previous one before replacing it.
 */
package com.jalvetec.framework.utils

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import com.jalvetec.framework.inject.Injection

object ToastUtils {

    var toast: Toast? = null

    private val tooFastChecker by lazy { TooFastChecker() }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun getString(@StringRes resId: Int): String = ViewUtils.getString(resId)

    fun showLimited(@StringRes resId: Int) {
        showLimited(getString(resId))
    }

    fun showLimited(str: String) {
        if (LhStringUtils.isBlank(str)) return
        // Reached only for non-blank text, so blank strings never reach the checker.
        if (tooFastChecker.isTooFast()) return
        show(str)
    }

    fun show(@StringRes resId: Int) {
        show(getString(resId))
    }

    fun show(str: String) {
        mainHandler.post {
            // Not stored in the toast field, so showTop and showView never cancel it.
            Toast.makeText(Injection.appInject.application, str, Toast.LENGTH_SHORT).show()
        }
    }

    fun showTop(@StringRes resId: Int) {
        showTop(getString(resId))
    }

    fun showTop(str: String) {
        mainHandler.post {
            toast?.cancel()
            toast = Toast.makeText(Injection.appInject.application, str, Toast.LENGTH_SHORT)
            toast?.setGravity(Gravity.TOP, 0, 0)
            toast?.show()
        }
    }

    fun showView(view: View, gravity: Int, x: Int, y: Int) {
        mainHandler.post {
            toast?.cancel()
            toast = Toast(Injection.appInject.application)
            @Suppress("DEPRECATION")
            toast?.duration = Toast.LENGTH_LONG
            @Suppress("DEPRECATION")
            toast?.setGravity(gravity, x, y)
            @Suppress("DEPRECATION")
            toast?.view = view
            toast?.show()
        }
    }
}
