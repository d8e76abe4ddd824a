/*
 * Takes a Throwable and ignores it, so invoking it has no effect.
 */
package com.jalvetec.smartoon.ui.creative.fragment

internal object ActivityResultErrorIgnorerB : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
    }
}
