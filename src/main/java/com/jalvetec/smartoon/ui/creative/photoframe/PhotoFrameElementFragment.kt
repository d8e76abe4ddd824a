/*
 * A list fragment for photo-frame elements that only reacts to bus events on the main thread. A
 * PhotoFrameEvent's data goes to the inherited cached loader, and a CollectStateEvent updates the
 * collect state.
 */
package com.jalvetec.smartoon.ui.creative.photoframe

import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.PhotoFrameEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.orhanobut.logger.Logger

/**
 * 选择需要显示照片框的fragment
 */
class PhotoFrameElementFragment : AbsListElementFragment() {
    /**
     * 收到rxbus事件，加载照片框元素
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleProp(event: PhotoFrameEvent) {
        loadFileWithCache(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) {
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} event.materialType = ${event.materialType} prop")
        // As in the person fragment, the two material types are only logged and never compared
        // before collect state changes.
        collectStateChange(event.data)
    }

}
