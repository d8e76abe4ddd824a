/*
 * Loads the user's collected elements as a paged list inside the editor and applies the one a user
 * picks. Each page request carries the editor's orientation, with 2 for vertical and 1 otherwise,
 * so the list follows the current scene. A double tap removes an item from the collection and then
 * tells the rest of the app through a CollectStateEvent. A CollectListRefreshEvent only marks the
 * list as stale instead of reloading it at once.
 */
package com.jalvetec.smartoon.ui.creative.collect

import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.isCollection
import com.jalvetec.business.data.rxevent.CollectListRefreshEvent
import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.AbsListElementFragment
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap

class CollectElementFragment : AbsListElementFragment() {
    override fun getObservable(isLoadMore: Boolean): Observable<ArrayList<TemplateData>> {
       val map = HashMap<String, Any>()
        map["direction"] = if (SceneEntitySetMgr.isVertical()) 2 else 1
        // Paging keys are added to the same map after direction, so both reach getFavoriteList
        // together.
        builderPageParams(map, isLoadMore)
        return RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.CreativeApi::class.java).getFavoriteList(map)
    }

    override fun getMaterialType(data: TemplateData): Int {
        return LhStringUtils.parseInt(data.materialType)
    }

    override fun onDoubleTap(data: TemplateData, pos: Int) {
        // The block runs only after requestCollect's callback, so the row stays in place if the
        // request never reports back.
        requestCollect(data) {
            // Flips the local favorite marker between null and a non-null placeholder.
            data.favorites = if(data.isCollection()) null else Any()
            notifyItemRemove(pos)
            // Removing the last row leaves nothing to show, so the empty layout is checked right
            // after the removal.
            tryShowEmptyView()
            RxBus.getDefault().post(CollectStateEvent(data, LhStringUtils.parseInt(data.materialType)))
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleRefreshCollectionEvevt(event: CollectListRefreshEvent) {
        isNeedRefreshData = true
    }

    override fun handleElement(data: TemplateData) {
        // Background images go to addBackground instead of the element path used for every other
        // type.
        if (getMaterialType(data) == ValueOf.ElementFileType.BACKGROUND_IMG.materialType){
            addBackground(data)
        } else {
            super.handleElement(data)
        }
    }

    override fun getEmptyResLayoutId(): Int {
        return R.layout.editor_empty_layout
    }

}
