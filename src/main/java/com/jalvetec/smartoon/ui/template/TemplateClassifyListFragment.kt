/*
 * Loads one category's templates page by page and lays them out in a six-column grid that mixes
 * portrait and landscape cards. getObservable builds the request for the first or the next page.
 * loadDataCallback adds each result to sourceData and rebuilds datas from it, and getLayoutManager
 * sizes each cell from its item type. getAdapter must run before layout or loadDataCallback, since
 * both use mAdapter.
 */
package com.jalvetec.smartoon.ui.template

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.smartoon.ui.main.ItemDecoration
import io.reactivex.Observable

class TemplateClassifyListFragment():BaseListFragment<TemplateVertaiclAndHorizontalListAdapter, List<TemplateData>>(){

    companion object {
        /**
         * The id travels in the arguments so getObservable can read it back; a fragment built
         * without create has no arguments.
         */
        fun create(id:Int):TemplateClassifyListFragment{
            val bundle = Bundle()
            bundle.putInt("id",id)
            val fragment = TemplateClassifyListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    var id: Int? = 0

    /**
     * Display rows, rebuilt from sourceData on every load; this is the list handed to the adapter
     * in getAdapter.
     */
    var datas = mutableListOf<TemplateItem<*>>()
    /**
     * Every template fetched so far across pages, in arrival order.
     */
    private val sourceData = arrayListOf<TemplateData>()
    var pageIndex = 1

    private lateinit var mAdapter:TemplateVertaiclAndHorizontalListAdapter

    /**
     * Only the empty case does anything; a non-empty list is ignored.
     */
    fun setData(data:List<TemplateData>){
        if (data.isEmpty()){
            showEmptyView()
        }
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: List<TemplateData>,hasMore:Boolean){
        // A refresh starts again from page 1, so earlier pages are dropped; a load-more appends to
        // them.
        if (!isLoadmore){
            sourceData.clear()
        }
        sourceData.addAll(data)
        // datas is cleared and rebuilt from all of sourceData, not just the new page, so the
        // grouping covers every template loaded so far.
        datas.clear()
        val verticalData = arrayListOf<TemplateData>()
        val horizontalData = arrayListOf<TemplateData>()
        sourceData.forEach {
            if (it.direction == ValueOf.TemplateOptimized.Orientation.Vertical.value) {
                verticalData.add(it)
            } else {
                horizontalData.add(it)
            }
        }
        // Interleave full rows: three vertical templates, then two horizontal ones
        val max = Math.max(verticalData.size / 3, (horizontalData.size) / 2)
        // For example, 7 vertical and 3 horizontal templates give max = max(2, 1) = 2. Pass 0 adds
        // v0–v2 and h0–h1. Pass 1 adds v3–v5 and skips the horizontals, since only one is left.
        for (i in 0 until max) {
            // True only while at least three vertical templates are still unplaced at this pass.
            if ((verticalData.size - 3 * i) / 3 >= 1) {
                for (j in 0..2) {
                    val vData = verticalData[j + i * 3]
                    datas.add(TemplateItem(TemplateItemType.VERTICAL_TEMPLATE.value, vData))
                }
            }
            if ((horizontalData.size - 2 * i) / 2 >= 1) {
                for (j in 0..1) {
                    val hData = horizontalData[j + i * 2]
                    datas.add(TemplateItem(TemplateItemType.HORIZONTAL_TEMPLATE.value, hData))
                }
            }
        }
        // Adds the 0–2 verticals left over after whole groups of three; in the example above, that
        // is v6.
        for (i in (verticalData.size - (verticalData.size % 3)) until verticalData.size) {
            datas.add(TemplateItem(TemplateItemType.VERTICAL_TEMPLATE.value, verticalData[i]))
        }
        // A single leftover vertical gets a placeholder card after it; two leftovers get none.
        if (verticalData.size % 3 == 1) {
            datas.add(TemplateItem(TemplateItemType.NULL_PLACEHOLDER_VERTICAL_TEMPLATE.value, TemplateData(ValueOf.TemplateOptimized.Orientation.Vertical.value)))
        }
        // Adds the odd horizontal left over after pairs; in the example, that is h2.
        for(i in horizontalData.size - (horizontalData.size % 2) until horizontalData.size) {
            datas.add(TemplateItem(TemplateItemType.HORIZONTAL_TEMPLATE.value, horizontalData[i]))
        }
        // The footer goes last, after all templates, and only once the server reports no further
        // page.
        if (!hasMore){
            datas.add(TemplateItem(TemplateItemType.NO_MORE.value, TemplateData()))
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun addItemDecoration(recyclerView: RecyclerView) {
        super.addItemDecoration(recyclerView)
        recyclerView.addItemDecoration(ItemDecoration())
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<List<TemplateData>> {
        // Page numbers start at 1, and each load-more asks for the next one.
        pageIndex = if (isLoadmore) pageIndex + 1 else 1
        // Throws if the fragment has no arguments.
        id = arguments?.getInt("id")!!
        // The query asks for 50 templates per page of the given category.
        val map = hashMapOf(
            "category" to id.toString(),
            "sOfPage" to "50",
            "pIndex" to pageIndex.toString()
        )
        return RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java).getTemplate(map)
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        // Six spans split evenly into rows of three vertical cards (2 spans each) or two
        // horizontal cards (3 spans each), and the no-more footer takes all 6.
        val layoutManager =GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = mAdapter.getItemViewType(position)
                if (type == TemplateItemType.VERTICAL_TEMPLATE.value || type == TemplateItemType.NULL_PLACEHOLDER_VERTICAL_TEMPLATE.value) {
                    return 2
                } else if (type == TemplateItemType.HORIZONTAL_TEMPLATE.value || type == TemplateItemType.NULL_PLACEHOLDER_HORIZONTAL_TEMPLATE.value) {
                    return 3
                } else if (type == TemplateItemType.NO_MORE.value) {
                    return 6
                } else {
                    // Any other type is sized like a vertical card.
                    return 2
                }
            }
        }
        return layoutManager
    }

    override fun getAdapter(): TemplateVertaiclAndHorizontalListAdapter {
        // Stored so that the span lookup and loadDataCallback reach the same adapter.
        mAdapter = TemplateVertaiclAndHorizontalListAdapter(datas)
        return mAdapter
    }
}
