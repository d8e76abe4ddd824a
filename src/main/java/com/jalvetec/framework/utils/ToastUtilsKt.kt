/*
 * Top-level and extension shortcuts that forward to ToastUtils.showLimited; the JvmName
 * annotations keep the overloads' JVM names distinct.
 */
@file:JvmName("ToastUtilsKt")

package com.jalvetec.framework.utils

import androidx.annotation.StringRes

fun toastS(content: String) {
    ToastUtils.showLimited(content)
}

fun toastS(@StringRes idRes: Int) {
    ToastUtils.showLimited(idRes)
}

@JvmName("toastSExt")
fun String.toastS() = toastS(this)

@JvmName("toastSResExt")
fun Int.toastS() = toastS(this)
