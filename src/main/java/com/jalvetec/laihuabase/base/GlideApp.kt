/*
 * Offers one with overload for each kind of Glide scope, each returning Glide.with for its
 * argument. Requests made on the returned RequestManager are tied to the scope Glide derives from
 * that activity, fragment, view or context.
 */
package com.jalvetec.laihuabase.base

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Glide 的入口（JalveTecAppGlideModule 的应用），返回 Glide 的 RequestManager
 */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)

    fun with(activity: Activity): RequestManager = Glide.with(activity)

    fun with(activity: FragmentActivity): RequestManager = Glide.with(activity)

    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    fun with(view: View): RequestManager = Glide.with(view)
}
