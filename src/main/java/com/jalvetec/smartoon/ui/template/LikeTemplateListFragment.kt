/*
 * Shows templates from the mine-template endpoint (request type 3) as a paged grid of cards, each
 * opening the template detail screen on tap. The base list fragment drives loading: getObservable
 * builds each page request, and loadDataCallback merges the result into the shared datas list. The
 * adapter reads that list, and getAdapter keeps the adapter in mAdapter so the callback can
 * refresh it. The optional direction argument sets three things together: column count, card
 * aspect ratio and the direction value sent to the server.
 */
package com.jalvetec.smartoon.ui.template

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.itemdecoration.DividerGridItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.startTemplateDetailActivity
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import io.reactivex.Observable

/**
 * Page size sent as "sOfPage" on every request.
 */
const val PAGE_COUNT = 20

class LikeTemplateListFragment : BaseListFragment<SimpleAdapter<TemplateData>, List<TemplateData>>() {

    /**
     * Null only when the fragment has no arguments bundle; a bundle without the key yields the
     * Vertical value.
     */
    private val direction:Int? by lazy { arguments?.getInt("direction", ValueOf.TemplateOptimized.Orientation.Vertical.value) }

    lateinit var mAdapter: SimpleAdapter<TemplateData>
    var pageIndex = 1
    private val datas = mutableListOf<TemplateData>()
    /**
     * A refresh replaces the list and a load-more appends to it, so datas always holds every page
     * loaded since the last refresh.
     */
    override fun loadDataCallback(isLoadmore: Boolean, data: List<TemplateData>, hasMore: Boolean) {
        if (!isLoadmore) {
            datas.clear()
        }
        datas.addAll(data)
        mAdapter.notifyDataSetChanged()
    }

    override fun getAdapter(): SimpleAdapter<TemplateData> {
        return SimpleAdapter<TemplateData>(datas, R.layout.item_vertical_template) { holder, data, payloads ->
            val plateImage = holder.containerView.findViewById<ImageView>(R.id.iv_plate_img)
            val layoutParams = plateImage.layoutParams
            if (layoutParams is ConstraintLayout.LayoutParams) {
                // "W" makes the width follow the height: a vertical direction gets 16:9, while any
                // other or missing direction gets 9:16.
                layoutParams.dimensionRatio = if (direction == null || direction!= ValueOf.TemplateOptimized.Orientation.Vertical.value) "W,9:16" else "W,16:9"
            }

            val plateTitle = holder.containerView.findViewById<TextView>(R.id.tv_title)
            plateTitle.text = data.title
            // Rounding and elevation are reapplied on every bind, because recycled views can be
            // rebound.
            holder.containerView.findViewById<ConstraintLayout>(R.id.item).round(8f)
            holder.containerView.findViewById<ConstraintLayout>(R.id.item).elevation = 2f
            loadImage(this.context, data.thumbnailUrl, holder.containerView.findViewById<ImageView>(R.id.iv_plate_img), R.drawable.ic_placeholder, R.drawable.ic_placeholder)
        }.bindEvent { holder, position ->
            val item = holder.containerView.findViewById<ConstraintLayout>(R.id.item)
            // The listener receives the item at click time, so the detail screen opens with that
            // item's id.
            holder.onClick(item) {
                startTemplateDetailActivity(item.context, templateId = it.id)
            }
        }.also { mAdapter = it }
    }

    override fun addItemDecoration(recyclerView: RecyclerView) {
        super.addItemDecoration(recyclerView)
        // Adds 8dp grid spacing after whatever decorations the base class adds.
        recyclerView.addItemDecoration(DividerGridItemDecoration(ViewUtils.dip2px(8f)))
    }


    override fun getLayoutManager(): RecyclerView.LayoutManager {
        // Vertical direction gives 3 columns; any other value, or no arguments, gives 2.
        return GridLayoutManager(context, if (direction==null || direction!= ValueOf.TemplateOptimized.Orientation.Vertical.value) 2 else 3)
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<List<TemplateData>> {
        // Load-more moves to the next page before building the request; a refresh starts again at
        // page 1.
        if (isLoadmore) {
            pageIndex++
        } else {
            pageIndex = 1
        }
        // The direction parameter is 2 for vertical and 1 otherwise, matching the column and ratio
        // choice above.
        val map = hashMapOf<String, Any>("type" to 3, "pIndex" to pageIndex, "sOfPage" to PAGE_COUNT,"direction" to (if (direction==null || direction!= ValueOf.TemplateOptimized.Orientation.Vertical.value) 1 else 2))
        return RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java).getMineTemplate(map)
    }
}
