/*
 * Builds a refreshable, paged vertical list of CompetitionData cards, each with a fixed height, a
 * visible delete icon and the vote count and vote button hidden. A delete tap finds the tapped
 * row's item in rAdapter.data and hands its id to the host activity's deleteMineWork. Data loading
 * runs through the anonymous SimpleLoadPresenter: getApiDataSrc puts the page size, the page index
 * and activityId into one map and requests getCompetitionWorks with it.
 */
package com.jalvetec.smartoon.ui.competition.statusFragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.CompetitionData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import kotlinx.android.synthetic.main.layout_compention_item.view.*

class ReviewFragment : AbsRefreshFragment<CompetitionData>() {
    override fun getAdapter(): AcrobatAdapter<CompetitionData> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.layout_compention_item)
                // Row visibility and size are fixed here once per created view and are never
                // changed per item, so recycled rows stay the same.
                onViewCreate { _, view, viewHolder ->
                    view.round(5f)
                    // The row height is a constant 286dp in pixels and does not grow with content.
                    view.layoutParams.height = ViewUtils.dip2px(286f)
                    view.iv_delete.visibility = View.VISIBLE
                    view.tv_number_of_votes.visibility = View.GONE
                    view.btn_get_votes.visibility = View.GONE
                    // viewHolder.adapterPosition is read when the tap happens, not when the row
                    // was created. It can be NO_POSITION (-1) during list changes, and nothing is
                    // deleted unless getSafeNull yields an item. The activity cast throws unless
                    // the host is a MineCompetitionActivity.
                    view.iv_delete.setOnClickListener {
                        rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.let {
                            (activity as MineCompetitionActivity).deleteMineWork(it.id)
                        }
                    }
                }
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        recyclerView.apply {
            apply {
                // Sets a 20dp top padding and keeps the existing left, right and bottom padding.
                val padding = dip2px(20f)
                setPadding(paddingLeft, padding, paddingRight, paddingBottom)
                clipChild(this, false)
            }
        }
        recyclerView.addItemDecoration(ListItemDecoration(dip2px(12f)))
        smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<CompetitionData> {
        return object : SimpleLoadPresenter<CompetitionData>(this) {
            override fun getApiDataSrc(
                isForceNet: Boolean,
                isLoadMore: Boolean
            ): DataBuilder<ResultData<ArrayList<CompetitionData>>> {
                // isLoadMore selects the page index through getPageIndex. isForceNet plays no part
                // in the request, and activityId is added to the same map as the paging values.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["activityId"] = ""
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java).getCompetitionWorks(map)
                    .setCheckEmpty(true)
            }
        }
    }
}
