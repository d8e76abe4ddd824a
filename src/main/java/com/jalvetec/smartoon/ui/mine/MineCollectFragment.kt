/*
 * Shows the signed-in user's collected templates as a paged list and tells other screens, through
 * RxBus, whether a share button should be shown. The load presenter fetches each page from the
 * mine-template API using the base paging parameters, and the adapter binds each page to item
 * rows. After a page is shown, after the empty state, and when the tab becomes visible, the
 * fragment posts a MineShowShareBtn event with the current show flag.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import android.view.View
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.MineShowShareBtn
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.startTemplateDetailActivity
import kotlinx.android.synthetic.main.item_mine_collect.view.*

class MineCollectFragment : AbsMineTabFragment<TemplateData>() {

    override fun getPageName() = "我的收藏页"

    // Each row loads the cover image with the cover transformation, sets the title and shows the
    // VIP badge; clicking a row opens the template detail screen.
    override fun getAdapter() = AcrobatAdapter<TemplateData> {
        itemDSL {
            resId(R.layout.item_mine_collect)
            showItem { data, _, view ->
                loadImage(this@MineCollectFragment, data.thumbnailUrl, view.item_collect_cover_img) { transform(LhCoverTransformation()) }
                view.item_collect_title.text = data.title
                // The badge shows for any positive payType, so 2 shows it and 0 or a negative
                // value hides it.
                view.iv_vip.setVisible(data.payType > 0)
            }
            onClick { data, _ ->
                context?.also {
                    startTemplateDetailActivity(it, data.direction, data.id, pageName, data.isPass)
                }
            }
        }
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?) = object : SimpleLoadPresenter<TemplateData>(this) {
        override fun isNeedLoadPageData() = true

        override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<TemplateData>>> {
            // run makes the paging map the receiver, so the same map built from the page size and
            // page index is passed to mineTemplate.
            return baseLoadParam(numDataOfPage, getPageIndex(isLoadMore)).run {
                RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
                        .mineTemplate(this).setCheckEmpty(true)
            }
        }
    }

    override fun showPage(resultData: ResultData<ArrayList<TemplateData>>) {
        super.showPage(resultData)
        // The check stops a page loaded while another tab is in front from raising this tab's
        // share button.
        if (isVisibleToUsers()) {
            postCollectShareBtn(true)
        }
    }

    override fun showEmpty() {
        super.showEmpty()
        // An empty list always hides the button, whether or not the tab is visible.
        postCollectShareBtn(false)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (isVisibleToUser) {
            // Share button only when the list has items and no state page covers it
            val isVisiblePage = recyclerView.childCount != 0 && (stateLayout == null || stateLayout!!.visibility != View.VISIBLE)
            postCollectShareBtn(isVisiblePage)
        }
    }

    private fun postCollectShareBtn(isShow: Boolean) {
        // Subscribers get the flag together with the share label text.
        RxBus.getDefault().post(MineShowShareBtn(isShow, getString(R.string.mine_share_like)))
    }

}
