/*
 * Lists background templates. Position 0 always holds a blank TemplateData that is shown as the
 * "cancel background" entry, and every other position uses the normal item layout. Pages that are
 * loaded get the blank placeholder inserted at the front, and an empty result is replaced by a
 * list holding only the placeholder, so the cancel entry is always present. Event-bus handlers run
 * on the main thread: they update collect state, load background files through the cache, and
 * apply background URLs. The last URL is remembered so that cancelling can remove its cached
 * bitmap before clearing the scene background.
 */
package com.jalvetec.smartoon.ui.creative.background

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.BackgroundEvent
import com.jalvetec.business.data.rxevent.BgUrlEvent
import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.jalvetec.smartoon.ui.creative.revoke.addCancelBackgroundRevoke
import com.orhanobut.logger.Logger

class BackgroundElementFragment : AbsListElementFragment() {
    private var mLastUrl = ""
    override fun getAdapter(): AcrobatAdapter<TemplateData> = AcrobatAdapter {
        itemDSL {
            buildNormalItem(this)
            // Items are matched by position, so the two item definitions below never both claim
            // the same index.
            isMeetData { _, index ->
                index != 0
            }
        }
        // The first item is the "cancel background" entry
        itemDSL {
            resId(R.layout.item_cancel_background)
            onClick { _, _ ->
                cancelBackground()
            }
            isMeetData { _, index ->
                index == 0
            }
        }
    }

    override fun handleElement(data: TemplateData) {
        addBackground(data)
    }

    override fun handldEmptyData(): Boolean {
        // This keeps the cancel entry visible even when no templates load.
        loadElementDataCallback(arrayListOf(TemplateData()), false)
        return true
    }

    override fun getDividerHeight() = dip2px(30f)

    override fun insertPlaceholderData(newData: ArrayList<TemplateData>) {
        // Inserting here shifts the loaded items so that index 0 is always the placeholder that
        // the cancel item matches.
        newData.add(0, TemplateData())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) {
        Logger.d("handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType} event.materialType = ${event.materialType} background")
        collectStateChange(event.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBgToCreative(backgroundEvent: BackgroundEvent) {
        loadFileWithCache(backgroundEvent.data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBg(bgEvent: BgUrlEvent) {
        // A null resourceId is passed on as an empty string.
        mLastUrl = bgEvent.url
        addBackground(bgEvent.url, bgEvent.resourceId?:"")
    }

    internal fun cancelBackground() {
        LhBitmapManager.removeBitmap(mLastUrl)
        // The revoke entry is recorded while the scene background is still set, and only then is
        // the background cleared.
        addCancelBackgroundRevoke()
        SceneEntitySetMgr.mScene.background = null
        iCreativeView?.setBackground()
        iCreativeView.checkRevokeEnable()
    }
}
