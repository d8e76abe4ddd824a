/*
 * Shows a pull-to-refresh, paged list of CompetitionData in a vertical LinearLayoutManager. Each
 * row is a fixed-height card with its delete icon shown and its vote count and vote button hidden.
 * Tapping delete looks up the row's item in rAdapter.data and passes its id to the host activity's
 * deleteMineWork. Pages come from the presenter, whose getApiDataSrc builds the paging parameters,
 * adds activityId and calls getCompetitionWorks.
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

class RefuseFragment : AbsRefreshFragment<CompetitionData>() {
    override fun getAdapter(): AcrobatAdapter<CompetitionData> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.layout_compention_item)
                // This setup runs when a row view is created rather than when data is bound, so
                // every row, including recycled ones, keeps the same look.
                onViewCreate { _, view, viewHolder ->
                    view.round(5f)
                    // Every row is 286dp tall, converted to pixels, whatever its content.
                    view.layoutParams.height = ViewUtils.dip2px(286f)
                    view.iv_delete.visibility = View.VISIBLE
                    view.tv_number_of_votes.visibility = View.GONE
                    view.btn_get_votes.visibility = View.GONE
                    // The position is read at click time, so the id sent matches the row's current
                    // place. adapterPosition can be RecyclerView.NO_POSITION (-1) while the list
                    // is changing, and the ?.let calls deleteMineWork only when getSafeNull
                    // returns an item. The host must be a MineCompetitionActivity, because the
                    // cast throws otherwise.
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
                // Only the top padding is replaced, with 20dp; the left, right and bottom padding
                // keep their current values.
                val padding = dip2px(20f)
                setPadding(paddingLeft, padding, paddingRight, paddingBottom)
                clipChild(this, false)
            }
        }
        smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
        recyclerView.addItemDecoration(ListItemDecoration(dip2px(12f)))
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
                // The page size and the page index go into one map, and the index depends on
                // isLoadMore, so refreshes and load-more calls ask for different pages. isForceNet
                // does not change the request.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["activityId"] = ""
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java).getCompetitionWorks(map)
                    .setCheckEmpty(true)
            }
        }
    }
}
