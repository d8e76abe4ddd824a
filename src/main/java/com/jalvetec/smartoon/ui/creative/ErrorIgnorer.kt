/*
 * An error callback that accepts any Throwable and does nothing with it.
 */
package com.jalvetec.smartoon.ui.creative

object ErrorIgnorer : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}
