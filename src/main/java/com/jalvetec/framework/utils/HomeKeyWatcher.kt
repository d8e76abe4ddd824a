package com.jalvetec.framework.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells when the user leaves with the home key (the system closes its dialogs with reason
 * "homekey").
 */
class HomeKeyWatcher(private val context: Context) {
    private var listener: (() -> Unit)? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS && intent.getStringExtra("reason") == "homekey") {
                listener?.invoke()
            }
        }
    }

    fun setOnHomePressedListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun startWatch() {
        if (registered) return
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        registered = true
    }

    fun stopWatch() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }
}
