/*
 * Forwards shape events and collection-state events, both delivered on the main thread, to the
 * file loading and collect-state handling inherited from AbsListElementFragment.
 */
package com.jalvetec.smartoon.ui.creative.shape

import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.ShapeEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.orhanobut.logger.Logger

class ShapeElementFragment : AbsListElementFragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleShape(event : ShapeEvent){
        loadFileWithCache(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event : CollectStateEvent){
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} event.materialType = ${event.materialType} shape")
        // The payload goes through unchanged; the log line prints both material types, but nothing
        // here compares them or filters the event.
        collectStateChange(event.data)
    }
}
