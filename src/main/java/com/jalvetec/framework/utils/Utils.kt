/*
 * Holds the application context once init runs; reading appContext earlier throws.
 */
package com.jalvetec.framework.utils

import android.content.Context

object Utils {
    lateinit var appContext: Context
    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
