/*
 * Shows a paged, pull-to-refresh list of system messages inside AbsRefreshFragment, which drives
 * loading through the presenter built here. The presenter asks MineApi.sysMsg for numDataOfPage
 * items at the page index that getPageIndex picks for a refresh or a load-more. The adapter binds
 * each returned SysMsgData to a row that shows its text and its formatted time. Tapping a row
 * passes the message's action to bannerClick.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.SysMsgData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.bannerClick

class SysFragment : AbsRefreshFragment<SysMsgData>() {
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        recyclerView.let {
            // Only the top padding changes: 20dp, converted to pixels, leaves space above the
            // first item.
            val padding = 20f.dip2px()
            it.setPadding(it.paddingLeft, padding, it.paddingRight, it.paddingBottom)
        }
        recyclerView.clipChild(false)
        smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
        recyclerView.addItemDecoration(ListItemDecoration(10f.dip2px()))
    }

    override fun getPageName(): String = "系统消息页"

    override fun getAdapter(): AcrobatAdapter<SysMsgData> {
        // A single item type is declared, so every message uses the item_sys_msg layout.
        return AcrobatAdapter<SysMsgData> {
            itemDSL {
                resId(R.layout.item_sys_msg)
                showItem { data, pos, itemView ->
                    itemView.findViewById<TextView>(R.id.item_sys_description_tv).text = data.validContent
                    // createTime is multiplied by 1000, so it is read as seconds and handed to
                    // DateTools as milliseconds; for example, 1,600,000,000 becomes
                    // 1,600,000,000,000.
                    itemView.findViewById<TextView>(R.id.item_sys_time_tv).text =
                            DateTools.formatTimeDefault(data.createTime*1000)
                }
                onClick { data, pos ->
                    bannerClick(activity, data.action, "")
                }
            }
        }
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<SysMsgData> {
        return object : SimpleLoadPresenter<SysMsgData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<SysMsgData>>> {
                return RetrofitMgr
                        .getCommonRetrofit()
                        .create(JalveTecApi.MineApi::class.java)
                        .sysMsg(baseLoadParam(
                                numDataOfPage,
                                getPageIndex(isLoadMore)))
                        .setCheckEmpty(true)
            }

        }
    }

}
