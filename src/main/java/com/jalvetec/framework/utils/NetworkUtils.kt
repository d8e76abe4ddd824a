/*
 * Answers connectivity questions from the capabilities of the active network, looking them up
 * again on each call through the injected application context.
 */
package com.jalvetec.framework.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.jalvetec.framework.inject.Injection

object NetworkUtils {

    private fun capabilities(): NetworkCapabilities? {
        val cm = Injection.appInject.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities are null, so both checks below return false.
        return cm.getNetworkCapabilities(cm.activeNetwork)
    }

    fun isConnected(): Boolean = capabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun isWifiConnected(): Boolean = capabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
