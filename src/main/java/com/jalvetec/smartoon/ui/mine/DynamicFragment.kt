/*
 * Shows system dynamic entries as a paged, refreshable list. The presenter builds paging
 * parameters from the page size and index, adds a reply flag and asks the mine API for one page of
 * entries. The adapter binds each entry's sender avatar and name, its time, its video cover and
 * its texts into one row layout. Tapping a row opens the detail screen for that entry's object.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.SysDynamicData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.time.parsetLHTime
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.main.FindDetail2Activity
import kotlinx.android.synthetic.main.item_sys_dynamic.view.*
import java.util.ArrayList

class DynamicFragment: AbsRefreshFragment<SysDynamicData>() {

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<SysDynamicData> {
        return object : SimpleLoadPresenter<SysDynamicData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<SysDynamicData>>> {
                // The page index depends on isLoadMore, so refresh and load-more share this one
                // request path and differ only in which page is asked for.
                val params = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                // Adds containReply=1 to every request, on top of the base paging parameters.
                params["containReply"] = 1
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
                        .sysDynamic(params)
                        .setCheckEmpty(true)
            }

        }
    }

    override fun getAdapter(): AcrobatAdapter<SysDynamicData> {
        return AcrobatAdapter<SysDynamicData> {
            itemDSL {
                resId(R.layout.item_sys_dynamic)
                showItem { data, position, itemView ->
                    this@DynamicFragment.loadImage(data.from?.headImgUrl, itemView.item_sys_dynamic_icon_img, placeholder = R.drawable.def_user_icon)
                    // A null sender or nickname gives an empty string, so a recycled row never
                    // keeps the previous entry's name.
                    itemView.item_sys_dynamic_name_tv.text = data.from?.nickname ?: ""
                    // createTime is in seconds
                    itemView.item_sys_dynamic_time_tv.text = parsetLHTime(data.createTime.times(1000))
                    // The cover is read through a nullable video, so an entry without one gets the
                    // placeholder image.
                    this@DynamicFragment.loadImage(data.video?.thumbnailUrl, itemView.item_sys_dynamic_cover_img, placeholder = R.drawable.ic_placeholder)
                    itemView.item_sys_dynamic_function_tv.text = data.function
                    itemView.item_sys_dynamic_des_tv.text = data.des
                }
                onClick { data, position ->
                    val intent = Intent(activity, FindDetail2Activity::class.java)
                    // Only the entry's object id and type are passed, under the keys that
                    // FindDetail2Activity defines.
                    intent.putExtras(bundleOf(FindDetail2Activity.ID_KEY to data.objectId, FindDetail2Activity.TYPE_KEY to data.objectType))
                    startActivity(intent)
                }
            }
        }

    }

}
