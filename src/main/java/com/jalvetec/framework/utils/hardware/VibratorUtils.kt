/*
 * Wraps the system vibrator service, fetched once in init, and offers a raw duration call plus
 * three fixed presets of 100, 1000 and 3000 ms for telling notification kinds apart.
 */
package com.jalvetec.framework.utils.hardware

import android.content.Context
import android.os.Vibrator

/**
 * 手机共 3 种震动 100,1000,3000 ms，在批量通知时，可使用不同震
 * 动来区分某种消息。
 *
 */
class VibratorUtils(mContext: Context) {
    private val mVibrator: Vibrator

    /**
     * 需要权限: android.permission.VIBRATE
     */
    fun vibrator(timeMs: Long) {
        // Uses the single-duration vibrate overload, so each call is one pulse lasting timeMs
        // milliseconds.
        mVibrator.vibrate(timeMs)
    }

    fun vibratorShort() {
        vibrator(SHORT_MS)
    }

    fun vibratorNormal() {
        vibrator(NORMAL_MS)
    }

    fun vibratorLong() {
        vibrator(LONG_MS)
    }

    companion object {
        private const val SHORT_MS: Long = 100
        private const val NORMAL_MS: Long = 1000
        private const val LONG_MS: Long = 3000
    }

    init {
        mVibrator = mContext.getSystemService(
            Context.VIBRATOR_SERVICE) as Vibrator
    }
}
