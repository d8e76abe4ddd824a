/*
 * A consumer that saves the draft on the application object it receives and discards the Boolean
 * result.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.smartoon.base.JalveTecApplication
import io.reactivex.functions.Consumer

object SaveDraftConsumer : Consumer<JalveTecApplication> {
    override fun accept(it: JalveTecApplication) {
        it.saveDraftToDB()
    }
}
