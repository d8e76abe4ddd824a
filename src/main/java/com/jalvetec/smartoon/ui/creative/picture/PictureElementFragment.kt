/*
 * Reacts to two bus events on the main thread. Picture events hand their data to the inherited
 * cached file loader, and collection-state events hand theirs to the inherited collect-state
 * handler.
 */
package com.jalvetec.smartoon.ui.creative.picture

import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.PictureEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.orhanobut.logger.Logger

class PictureElementFragment : AbsListElementFragment() {


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePerson(event: PictureEvent) {
        loadFileWithCache(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) {

        // Both material types are only logged and never compared, so every collection event is
        // applied.
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} event.materialType = ${event.materialType} person")
        collectStateChange(event.data)
    }
}
