/*
 * Shows the user's cloud videos as a three-column grid on top of AbsManagerFragment. The presenter
 * pages through getMyVideo, and the adapter binds each item's thumbnail, duration and check mark.
 * The check mark follows the shared sIsMgrChooseStatus flag and the item's mIsChoose. A long press
 * broadcasts a multi-select request over RxBus, a tap opens the preview, and deletion goes through
 * deleteVideo. After each successful load-more, the adapter's full list is copied into
 * sCurPreviewData so that preview sees every loaded item.
 */
package com.jalvetec.smartoon.ui.share.manager

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.getCloudVideoTime
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * 云素材——视频
 */
class MgrVideoFragment : AbsManagerFragment() {

    /**
     * Builds the deletion request for one video id, which the base class runs.
     */
    override fun getDelApi(videoId: String): DataBuilder<*> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
                .deleteVideo(videoId)
    }

    override fun getAdapter(): AcrobatAdapter<MediaMaterial> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_mgr_pic)
                // Runs on every bind, so the check icon's visibility and selected state are set
                // each time and never carried over from a recycled view.
                showItem { d, _, view ->
                    loadImage(this@MgrVideoFragment, d.thumbnailUrl, view.findViewById<ImageView>(R.id.item_mgr_cover), 0, R.drawable.ic_placeholder)
                    view.findViewById<TextView>(R.id.item_mgr_time).text = d.getCloudVideoTime()
                    view.findViewById<ImageView>(R.id.item_mgr_check).setVisible(sIsMgrChooseStatus)
                    view.findViewById<ImageView>(R.id.item_mgr_check).isSelected = d.mIsChoose
                }
                // Runs once per created holder; the click handler reads holder.adapterPosition
                // when clicked, not a position captured at creation.
                onViewCreate { _, view, holder ->
                    view.findViewById<ImageView>(R.id.item_mgr_check)
                            .clickSelect(R.drawable.iv_tick_normal, R.drawable.iv_tick_selected) {
                                changeItemChoose(holder.adapterPosition)
                            }
                    view.findViewById<TextView>(R.id.item_mgr_time).setVisible(true)
                }
                // Does not change selection itself; it only posts MUTIPLE_CHOOSE_STATUS for
                // listeners to enter multi-select.
                longPress { _, _ ->
                    RxBus.getDefault().send(ValueOf.ShareCenter.MUTIPLE_CHOOSE_STATUS)
                }
                onClick { _, pos ->
                    showPicOrVideoPreview(pos)
                }
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Adds 5dp grid spacing between cells.
        recyclerView.addItemDecoration(DividerGrid(5f.dip2px(), true))
    }

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3)
    }

    /**
     * The setter discards assignments, so this getter always supplies the loader. The callback c
     * runs only for a non-null result; on null, c is never called.
     */
    override var loadMoreFunction: (((() -> Unit) -> Unit))?
        get() = { c ->
            mPresenter.loadMore({
                it?.run {
                    val list = ArrayList<MediaMaterial>()
                    list.addAll(rAdapter.data)
                    sCurPreviewData = list
                    c()
                }
            })
        }
        set(value) {
        }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<MediaMaterial> {
        return object : SimpleLoadPresenter<MediaMaterial>(this) {

            /**
             * Page size is fixed to defPageCount, and assignments are ignored.
             */
            override var numDataOfPage: Int
                get() = defPageCount
                set(value) {
                }

            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<MediaMaterial>>> {
                // getPageIndex(isLoadMore) picks the page to request; type and fileType are fixed
                // filter values added to the base paging map.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["type"] = 1
                map["fileType"] = 26
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
                        .getMyVideo(map)
                        .setCheckEmpty(true)
            }
        }
    }
}
