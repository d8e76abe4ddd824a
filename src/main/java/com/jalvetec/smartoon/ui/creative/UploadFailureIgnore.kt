/*
 * A no-argument callback with an empty body, so invoking it has no effect.
 */
package com.jalvetec.smartoon.ui.creative

object UploadFailureIgnore : () -> Unit {
    override fun invoke() {}
}
