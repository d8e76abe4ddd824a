/*
 * Paged, refreshable list of offline college activities, fetched by a SimpleLoadPresenter and
 * shown with an AcrobatAdapter. The presenter requests each page from
 * LessonCollegeApi.getMineLesson with the base paging parameters plus a type filter. Each row is
 * filled by showItemOffline, and clicking a row opens an OfflineWebActivity detail page for that
 * item.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.college.OfflineWebActivity
import com.jalvetec.smartoon.ui.college.showItemOffline
import java.util.ArrayList

/**
 * 我的活动
 **/
class MineActFragment: AbsRefreshFragment<CollegeItemData>() {
    override fun getAdapter() = AcrobatAdapter<CollegeItemData> {
        itemDSL {
            resId(R.layout.item_college_offline_layout)
            showItem { d, _, view ->
                showItemOffline(context, d, view)
            }
            // Rounding is applied when a row view is created rather than on every bind, so the
            // image keeps its 5.0F radius when rows are reused.
            onViewCreate { _, it, _ ->
                it.findViewById<ImageView>(R.id.iv_college_item_offline_img).apply {
                    round(5.0F)
                }
            }
            // The clicked item's id builds the detail URL, and the item itself is also passed to
            // the detail page under "data".
            onClick { d, _ ->
                val param = arrayOf("web_title" to getS(R.string.act_detail), "web_url" to UrlHelper.getOfflineActivityUrl(d.id), "data" to d)
                startActivity(Intent(activity, OfflineWebActivity::class.java).apply {
                    putExtras(bundleOf(*param))
                })
            }
        }
    }

    override fun getLayoutManager() = LinearLayoutManager(context)

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<CollegeItemData> {
        return object : SimpleLoadPresenter<CollegeItemData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<CollegeItemData>>> {
                // The page size comes from numDataOfPage, and getPageIndex receives isLoadMore to
                // pick which page index to request.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                // The type filter is sent as a bracketed list in string form.
                map["type"] = "[1002]"
                return RetrofitMgr.getCommonRetrofit().create(JalveTecApi.LessonCollegeApi::class.java).getMineLesson("0", map)
            }
        }
    }
}
