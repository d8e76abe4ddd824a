/*
 * Shows every collected element in a three-column grid with refresh and paging from
 * AbsRefreshFragment. Each row is a CollectItem; when its removal request succeeds, the callback
 * takes that position out of the adapter. Pages come from getFavorites through the common Retrofit
 * instance. The request uses the base paging parameters plus the same direction value as the
 * editor list: 2 for a vertical scene and 1 otherwise.
 */
package com.jalvetec.smartoon.ui.creative.collect

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import java.util.ArrayList

class MoreCollectFragment : AbsRefreshFragment<TemplateData>() {
    override fun getAdapter(): AcrobatAdapter<TemplateData> {
        return AcrobatAdapter<TemplateData> {
            item {
                CollectItem(mPresenter, true) {
                    // it is the position that CollectItem passes after a successful removal.
                    rAdapter.notifyItemRemove(it)
                }
            }
        }
    }

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3)
    }

    override fun init(state: Bundle?) {
        super.init(state)
        // Skipped when the fragment has no context, because dip2px needs one.
        context?.run {
            // The 10dp gap is converted to pixels for the grid divider.
            val decoration = DividerGrid(dip2px(10f), true)
            recyclerView.addItemDecoration(decoration)
        }
    }

    override fun onCreateLoadPresenter(state: Bundle?): SimpleLoadPresenter<TemplateData> {
        return object : SimpleLoadPresenter<TemplateData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<TemplateData>>> {
                // Page size and index come from the base presenter; isLoadMore chooses the next
                // page instead of the first.
                val param = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                param["direction"] = if (SceneEntitySetMgr.isVertical()) 2 else 1
                return RetrofitMgr.getCommonRetrofit()
                        .create(JalveTecApi.CreativeApi::class.java)
                        .getFavorites(param)
                        .setCheckEmpty(true)
            }
        }
    }
}
