/*
 * Shows a paged, refreshable two-column grid of templates, optionally filtered by category and
 * search keyword from the fragment arguments. The base fragment asks this class for its adapter,
 * layout manager and load presenter, and the presenter builds one request per refresh or
 * load-more. Those requests read filter fields that are filled just before the presenter is
 * created.
 */
package com.jalvetec.smartoon.ui.template

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.startTemplateDetailActivity
import java.util.ArrayList

class TemplateListFragment : AbsRefreshFragment<TemplateData>() {

    private var category: Int? = null
    private var keyWord: String? = null

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        classicsFooter.setIsNotFinished(false)
        // Grid spacing is 3dp, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(DividerGrid(3f.dip2px(), false))
    }

    override fun getAdapter(): AcrobatAdapter<TemplateData> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_template)
                showItem { d, i, view ->
                    this@TemplateListFragment.loadImage(d.thumbnailUrl,
                            view.findViewById<ImageView>(R.id.item_template_cover_img),
                            error = R.drawable.ic_template_place_holder)
                    // Only an exact match with the horizontal value gets the horizontal icon; any
                    // other direction value shows the vertical one.
                    val markResId = if (d.direction == ValueOf.TemplateOptimized.Orientation.Horizontal.value)
                        R.drawable.icon_screen_horizontal
                    else
                        R.drawable.icon_screen_vertical
                    view.findViewById<ImageView>(R.id.item_template_mark_img)
                            .setImageResource(markResId)
                    view.findViewById<TextView>(R.id.item_template_title_tv).text = d.title
                    // The VIP label is shown only for a positive payType and is hidden for 0 or
                    // below.
                    view.findViewById<TextView>(R.id.item_template_vip).setVisible(d.payType > 0)
                }
                onClick { d, i ->
                    val direction = if (sCurOrientation == ValueOf.TemplateOptimized.Orientation.Vertical)
                        ValueOf.TemplateOptimized.Orientation.Vertical.value
                    else
                        ValueOf.TemplateOptimized.Orientation.Horizontal.value
                    // When the fragment is detached, context is null and the tap does nothing.
                    context?.startTemplateDetailActivity(direction, d.id)
                }
            }
        })
    }

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 2)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<TemplateData> {
        // Filters are read here because the presenter's request builder uses them on every load.
        // Bundle.getInt returns 0 for a missing key, so with any arguments bundle category becomes
        // 0 and is sent as "0". A missing keyword stays null and is left out.
        arguments?.run {
            category = getInt("template_category")
            keyWord = getString("template_search_key")
        }
        return object : SimpleLoadPresenter<TemplateData>(this) {
            override fun getApiDataSrc(
                isForceNet: Boolean,
                isLoadMore: Boolean
            ): DataBuilder<ResultData<ArrayList<TemplateData>>> {
                // Starts from the shared paging parameters: the page size plus the first or next
                // page index, depending on isLoadMore.
                val para = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                category?.let { para["category"] = it.toString() }
                keyWord?.let { para["keyword"] = it }
                return RetrofitMgr.getCommonRetrofit().create(JalveTecApi.HomeApi::class.java)
                        .templateList(para)
                        .setCheckEmpty(true)
            }
        }
    }
}
