/*
 * Wraps a context so that its resources resolve against a chosen locale.
 */
package com.jalvetec.smartoon.base

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class ContextWrapper(base: Context):android.content.ContextWrapper(base){
    companion object {
        fun wrap(context:Context,newLocale: Locale):ContextWrapper{
            val res: Resources = context.resources
            val configuration: Configuration = res.configuration
            var newContext = context
            // Both branches change the Configuration held by context.resources. From API 24 the
            // locale list also becomes the process default, and a newly configured context is
            // wrapped. Below 24 the existing resources are updated in place and the original
            // context is wrapped.
            newContext = if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocale(newLocale)
                val localeList = LocaleList(newLocale)
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                context.createConfigurationContext(configuration)
            } else {
                configuration.locale = newLocale
                res.updateConfiguration(configuration, res.displayMetrics)
                context
            }
            return ContextWrapper(newContext)
        }
    }
}
