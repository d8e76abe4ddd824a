/*
 * A no-argument callback that posts the GO_HOME close flag on the default RxBus each time it is
 * invoked.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.rxbus2.RxBus

object UploadFailureSend : () -> Unit {
    override fun invoke() {
        RxBus.getDefault().send(ValueOf.CloseFlag.GO_HOME)
    }
}
