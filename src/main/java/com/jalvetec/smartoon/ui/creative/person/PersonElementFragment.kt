/*
 * A list fragment for person elements. Bus events delivered on the main thread pass person data to
 * the inherited cached loader and update collect state. handleElement turns a chosen TemplateData
 * into a sprite and either replaces the current material or adds a new one. The companion flag
 * lets other code ask for a reload, which happens the next time a fragment instance becomes
 * visible.
 */
package com.jalvetec.smartoon.ui.creative.person

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.PersonEvent
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import com.orhanobut.logger.Logger

class PersonElementFragment : AbsListElementFragment() {

    companion object{
        var sIsNeedRefresh: Boolean = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePerson(event: PersonEvent) {
        loadFileWithCache(event.data)
    }

    override fun handleElement(data: TemplateData) {
        // When the data has no fileType, the fragment's own fileType.type is used instead.
        val result = SpriteFactory.createSprite(data.url).createSprite(data.url, data.fileType
                ?: fileType.type, data.id, fileType.materialType)
        // In replace mode the sprite swaps out the current material; otherwise it is added. If
        // iCreativeView is null, the fallback's safe call also does nothing.
        iCreativeView?.takeIf {
            it.isInReplace()
        }?.run {
            changeMaterial(result)
        } ?: kotlin.run {
            iCreativeView?.addMaterial(result)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) {
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} event.materialType = ${event.materialType} person")
        // Collect state is updated without comparing event.materialType with this fragment's
        // material type; the two are only logged.
        collectStateChange(event.data)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        if (isVisibleToUser && sIsNeedRefresh) {
            // The shared flag is cleared here, so only the first instance to become visible takes
            // the request. isNeedRefreshData is set before super runs.
            sIsNeedRefresh = false
            isNeedRefreshData = true
        }
        super.onVisibleToUserChanged(isVisibleToUser)
    }
}
