/*
 * Provides small list and number helpers; parseInt defers to LhStringUtils with 0 as the default.
 */
package com.jalvetec.framework.utils

object DataUtils {

    fun parseInt(str: String?, def: Int = 0): Int = LhStringUtils.parseInt(str, def)

    /**
     * Does no bounds check, so a bad position throws.
     */
    fun <T> getItem(list: List<T>, position: Int): T = list[position]

    /**
     * Appends more to cur in place; either list missing leaves cur as it is.
     */
    fun <T> addAll(cur: MutableList<T>?, more: List<T>?) {
        if (cur != null && more != null) cur.addAll(more)
    }
}
