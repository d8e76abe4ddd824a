/*
 * Receives GIF and collection-state bus events on the main thread and hands their data to the
 * list-element base class, through loadFileWithCache and collectStateChange respectively.
 */
package com.jalvetec.smartoon.ui.creative.gif

import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.GifEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.orhanobut.logger.Logger

class GifElementFragment:AbsListElementFragment(){

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleProp(event: GifEvent) {
        loadFileWithCache(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) {
        // Logs the fragment's material type next to the event's, but the event is handled whether
        // or not they match.
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} " +
                "event.materialType = ${event.materialType} prop")
        collectStateChange(event.data)
    }

}
