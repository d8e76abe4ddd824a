/*
 * An RxJava mapping step that ignores its Boolean input and returns the result of saving the draft
 * through the application instance.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.smartoon.base.JalveTecApplication
import io.reactivex.functions.Function

object DraftSaver : Function<Boolean, Boolean> {
    override fun apply(it: Boolean): Boolean {
        return JalveTecApplication.instance.saveDraftToDB()
    }
}
