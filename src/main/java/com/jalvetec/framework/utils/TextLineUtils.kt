/*
 * Reaches a private static cache inside the platform's text layout through reflection and empties
 * it.
 */
package com.jalvetec.framework.utils

object TextLineUtils {

    /**
     * Empties the platform's static cache of android.text.TextLine objects, which keep the last
     * laid-out text (and through its spans, its views) alive after the page is gone.
     */
    fun clearTextLineCache() {
        try {
            val field = Class.forName("android.text.TextLine").getDeclaredField("sCached")
            field.isAccessible = true
            // If the field does not hold an array, the method returns without changing anything.
            val cached = field.get(null) as? Array<*> ?: return
            // Holds the array's lock while nulling its slots, so the clear cannot interleave with
            // other code that locks the same array.
            synchronized(cached) {
                java.util.Arrays.fill(cached as Array<Any?>, null)
            }
        } catch (e: Exception) {
            // A missing field or a refused access is only printed.
            e.printStackTrace()
        }
    }
}
