package com.jalvetec.laihuabase.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

/**
 * 用 Glide 加载图片：url 经 getRealUrl 补全；option 可再设置请求（变换、缓存等）
 */
fun loadImage(
    context: Context?,
    url: String?,
    imageView: ImageView,
    placeholder: Int = 0,
    error: Int = placeholder,
    isCenterCrop: Boolean = false,
    option: RequestBuilder<Drawable>.(RequestBuilder<Drawable>) -> Unit = {}
) {
    val request = Glide.with(context ?: imageView.context).load(getRealUrl(url))
    if (placeholder != 0) request.placeholder(placeholder)
    if (error != 0) request.error(error)
    if (isCenterCrop) request.centerCrop()
    request.option(request)
    request.into(imageView)
}

fun loadImage(
    fragment: Fragment,
    url: String?,
    imageView: ImageView,
    placeholder: Int = 0,
    error: Int = placeholder,
    isCenterCrop: Boolean = false,
    option: RequestBuilder<Drawable>.(RequestBuilder<Drawable>) -> Unit = {}
) = loadImage(fragment.context, url, imageView, placeholder, error, isCenterCrop, option)

@JvmName("loadImageWith")
fun Context?.loadImage(
    url: String?,
    imageView: ImageView,
    placeholder: Int = 0,
    error: Int = placeholder,
    isCenterCrop: Boolean = false,
    option: RequestBuilder<Drawable>.(RequestBuilder<Drawable>) -> Unit = {}
) = loadImage(this, url, imageView, placeholder, error, isCenterCrop, option)

@JvmName("loadImageIn")
fun Fragment.loadImage(
    url: String?,
    imageView: ImageView,
    placeholder: Int = 0,
    error: Int = placeholder,
    isCenterCrop: Boolean = false,
    option: RequestBuilder<Drawable>.(RequestBuilder<Drawable>) -> Unit = {}
) = loadImage(context, url, imageView, placeholder, error, isCenterCrop, option)
