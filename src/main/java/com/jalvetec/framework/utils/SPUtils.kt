/*
 * Typed read and write wrappers over a single private preference file. Writes go through apply, so
 * the in-memory values change at once and the disk write happens in the background.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.content.SharedPreferences
import com.jalvetec.framework.inject.Injection

/**
 * The app's one preference file, opened on the application of Injection.appInject.
 */
object SPUtils {
    private const val SP_NAME = "jalvetec_sp"

    /**
     * Fetched on every access, but the platform returns the same instance for a given name, so the
     * lookup is cheap after the first call.
     */
    private val sp: SharedPreferences
        get() = Injection.appInject.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis keeps the result non-null even if the platform returns null.
     */
    fun getString(key: String, def: String = ""): String = sp.getString(key, def) ?: def

    /**
     * Reading a key that was stored with a different type throws ClassCastException.
     */
    fun getBoolean(key: String, def: Boolean = false): Boolean = sp.getBoolean(key, def)

    fun getInt(key: String, def: Int = 0): Int = sp.getInt(key, def)

    fun getLong(key: String, def: Long = 0L): Long = sp.getLong(key, def)

    /**
     * For SharedPreferences, putString with a null value removes the key.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun remove(key: String) = sp.edit().remove(key).apply()
}
