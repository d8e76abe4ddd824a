/*
 * Rate-limits repeated actions, such as clicks, by remembering a single timestamp.
 */
package com.jalvetec.framework.utils

import android.os.SystemClock

/**
 * Tells a repeat that comes within the interval of the last accepted call; only accepted calls
 * restart the interval.
 */
class TooFastChecker {
    private var lastTime = NONE

    fun isTooFast(interval: Long = 1000L): Boolean {
        val now = SystemClock.elapsedRealtime()
        // For example, with interval 1000: a call at 0 is accepted, a call at 600 is too fast and
        // leaves lastTime at 0, and a call at 1200 is accepted.
        if (lastTime != NONE && now - lastTime < interval) return true
        lastTime = now
        return false
    }

    fun cancel() {
        lastTime = NONE
    }

    private companion object {
        /**
         * elapsedRealtime is never negative, so -1 can never equal a real time. cancel restores it
         * so that the next call passes.
         */
        const val NONE = -1L
    }
}
