/*
 * Shows the pictures returned by getMyPic in a three-column grid with a multi-select mode, by
 * filling in the hooks of AbsManagerFragment. The presenter fetches pages of MediaMaterial, the
 * adapter binds each one to a cell, and getDelApi builds the delete request for one id. After each
 * non-null load-more page, the adapter's whole list is copied into sCurPreviewData before the
 * refresh layout is told to finish.
 */
package com.jalvetec.smartoon.ui.share.manager

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.getReal
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.item_mgr_pic.view.*

class MgrPicFragment : AbsManagerFragment() {

    // Builds the request only; the caller runs it and handles the result.
    override fun getDelApi(videoId: String): DataBuilder<ResultData<Any>> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
            .deletePic(videoId)
    }

    override fun getAdapter(): AcrobatAdapter<MediaMaterial> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_mgr_pic)
                showItem { data, _, itemView ->
                    if (data.url.getReal().toLowerCase().endsWith("gif")) {
                        Glide.with(itemView)
                            .load(getRealUrl(data.url))
                            .into(itemView.item_mgr_cover)
                    } else {
                        loadImage(this@MgrPicFragment, data.thumbnailUrl, itemView.item_mgr_cover, 0, R.drawable.ic_placeholder)
                    }

                    // Repeats the branch test, so the GIF badge shows exactly when the Glide path
                    // ran.
                    itemView.item_mgr_isGif.setVisible(data.url.getReal().toLowerCase().endsWith("gif"))

                    // Both visibility and selection are set on every bind, so a recycled cell
                    // never keeps another item's tick.
                    itemView.item_mgr_check.setVisible(sIsMgrChooseStatus)
                    itemView.item_mgr_check.isSelected = data.mIsChoose
                }

                // The listener is attached once per holder, and adapterPosition is read at click
                // time, so it targets the item bound now.
                onViewCreate { _, itemView, viewHolder ->
                    itemView.item_mgr_check.clickSelect(R.drawable.iv_tick_normal, R.drawable.iv_tick_selected) {
                        changeItemChoose(viewHolder.adapterPosition)
                    }
                }

                // Long-press only broadcasts the event; entering choose mode is left to whoever
                // receives it.
                longPress { _, _ ->
                    RxBus.getDefault().send(ValueOf.ShareCenter.MUTIPLE_CHOOSE_STATUS)
                }

                onClick { _, position ->
                    showPicOrVideoPreview(position)
                }
            }
        })
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Adds 5dp of spacing between grid cells.
        recyclerView.addItemDecoration(DividerGrid(dip2px(5f), true))
    }

    // The setter discards assignments, and each read returns a new lambda around
    // mPresenter.loadMore.
    override var loadMoreFunction: ((refreshLayoutLoadMore: () -> Unit) -> Unit)?
        get() = { refreshLayoutLoadMore ->
            mPresenter.loadMore { data ->
                if (data != null) {
                    // A new list is used so later changes to rAdapter.data do not alter the
                    // preview list; on null data the refresh callback is never called.
                    val list = ArrayList<MediaMaterial>()
                    list.addAll(rAdapter.data)
                    sCurPreviewData = list
                    refreshLayoutLoadMore()
                }
            }
        }
        set(_) {}

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<MediaMaterial> {
        return object : SimpleLoadPresenter<MediaMaterial>(this) {
            /**
             * Page size is pinned to defPageCount, and assignments are ignored.
             */
            override var numDataOfPage: Int
                get() = defPageCount
                set(value) {}

            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<MediaMaterial>>> {
                // getPageIndex(isLoadMore) selects the first page or the next one, and
                // numDataOfPage sets how many items each page asks for.
                val params = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
                    .getMyPic(params)
                    .setCheckEmpty(true)
            }
        }
    }
}
