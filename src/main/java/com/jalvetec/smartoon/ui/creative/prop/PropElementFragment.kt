/*
 * Handles two bus events for a list of element items, both delivered on the main thread as their
 * ThreadMode.MAIN annotations request. A PropEvent hands its data to the inherited
 * loadFileWithCache. A CollectStateEvent first logs the fragment's and the event's material types,
 * then hands its data to the inherited collectStateChange.
 */
package com.jalvetec.smartoon.ui.creative.prop

import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.PropEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.orhanobut.logger.Logger

class PropElementFragment : AbsListElementFragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleProp(event: PropEvent) {
        loadFileWithCache(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent){
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} " +
                "event.materialType = ${event.materialType} prop")
        collectStateChange(event.data)
    }
}
