/*
 * Listens for the system's close-dialogs broadcast and calls the listener only when the reason
 * extra names the home key. startWatch and stopWatch register and unregister the receiver on the
 * given context.
 */
package com.jalvetec.framework.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Tells when the user leaves with the home key (the system closes its dialogs with reason
 * "homekey").
 */
class HomeKeyWatcher(private val context: Context) {
    private var listener: (() -> Unit)? = null
    /**
     * Prevents a second registration and an unregister of a receiver that is not registered, which
     * would throw IllegalArgumentException.
     */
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
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // From Android 13, a runtime receiver must declare whether it is exported; older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(receiver, filter)
        registered = true
    }

    fun stopWatch() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }
}
