/*
 * Loads text-image elements for the creative editor in two steps: it fetches the categories for
 * the current style, then requests the elements of the first category with paging parameters. The
 * list keeps an "add text" entry at position 0. A placeholder item is inserted at index 0 of each
 * new page, and a single blank item is delivered when there is no data. Tapping that entry opens
 * the add-text dialog. Main-thread bus events pass loaded art-text files and collection-state
 * changes to the base class.
 */
package com.jalvetec.smartoon.ui.creative.text

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.ArtTextEvent
import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import com.jalvetec.smartoon.ui.creative.util.baseMaterialParamMap
import com.orhanobut.logger.Logger

class TextElementFragment : AbsListElementFragment() {

    override fun getObservable(isLoadMore: Boolean) =
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.CommonApi::class.java)
            .getCategory(ValueOf.ElementFileType.TEXT_IMG.materialType, SceneEntitySetMgr.styleId)
            .flatMap {
                // An empty category list becomes an ApiException with code -1, so the element
                // request is never sent.
                if (it.isEmpty()) {
                    throw ApiException(-1, "数据为空")
                }
                val map: HashMap<String, Any> =
                    baseMaterialParamMap(ValueOf.ElementFileType.TEXT_IMG.materialType)
                // Only the first category is queried; any further categories are ignored.
                map["category"] = it[0].id
                // Paging fields go into the same map, chosen by isLoadMore, before the element
                // request is built from it.
                builderPageParams(map, isLoadMore)
                RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ElementApi::class.java).getElement(map)
            }

    override fun handldEmptyData(): Boolean {
        // A single blank TemplateData is passed so that position 0, the add-text entry, still
        // appears when the server returns nothing.
        loadElementDataCallback(arrayListOf(TemplateData()), false)
        return true
    }


    // Position 0 is the "add text" entry; the loaded items follow it.
    override fun getAdapter() =
        AcrobatAdapter<TemplateData> {
            itemDSL {
                buildNormalItem(this)
                // Every position except 0 uses the normal item layout.
                isMeetData { data, position ->
                    position != 0
                }
            }
            itemDSL {
                resId(R.layout.item_add_text)
                onClick { _, position ->
                    newText()
                }
                isMeetData { _, position ->
                    position == 0
                }
            }
        }

    fun newText() {
        // While the editor is in replace mode, tapping the entry does nothing.
        if (iCreativeView.isInReplace()) {
            return
        }
        showAddText(activity, iCreativeView)
    }

    override fun insertPlaceholderData(newData: ArrayList<TemplateData>) {
        // This keeps index 0 for the add-text entry, so a loaded item at data index 0 is shown at
        // position 1.
        newData.add(0, TemplateData())
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleText(event: ArtTextEvent) = with(event) {
        loadFileWithCache(data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectStateEvent) = with(event) {
        Logger.d(
                "handleRefreshCollectionEvevt fileType.materialType = ${fileType.materialType}" +
                        " event.materialType = $materialType text"
        )
        collectStateChange(data)
    }


}
