package com.jalvetec.laihuabase.utils

import android.net.Uri
import com.jalvetec.laihuabase.http.api.UrlHelper

/**
 * 资源的完整地址：http(s) 地址和本地路径不变，其余相对路径加上资源地址
 */
@JvmName("realUrlOf")
fun getRealUrl(url: String?): String = when {
    url.isNullOrEmpty() -> ""
    url.startsWith("http://") || url.startsWith("https://") || url.isLocalPath() -> url
    else -> UrlHelper.getResourceUrl() + url.trimStart('/')
}

fun String?.getRealUrl(): String = getRealUrl(this)

fun String.realUrl(): String = getRealUrl(this)

/**
 * 是否本地文件路径
 */
fun String?.isLocalPath(): Boolean = this != null && (startsWith("/") || startsWith("file://"))

fun parseUri(url: String?): Uri = Uri.parse(getRealUrl(url))
