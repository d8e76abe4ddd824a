package com.jalvetec.smartoon.ui.template

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BaseListPrnsenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.ui.main.ItemDecoration
import io.reactivex.Observable

/**
 * Shows one category's templates as a two-column paged grid, where some item types span the full
 * row. Each page is requested by category id. When the server reports no further pages, a footer
 * sentinel item is appended and load-more is disabled. The fragment registers on RxBus for its
 * lifetime so that event 259 can trigger a reload while it is visible.
 */
class NewTemplateListFragment : BaseListFragment<NewTemplatelListAdapter, List<TemplateData>>() {
    companion object {
        /**
         * Only instances built here carry the "id" argument that getObservable requires.
         */
        fun create(id: Int, name: String): NewTemplateListFragment {
            val bundle = Bundle()
            bundle.putInt("id", id)
            bundle.putString("name", name)
            return NewTemplateListFragment().apply { arguments = bundle }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lets @Subscribe methods such as refreshList receive events; it is paired
        // with unregister in onDestroy.
        RxBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getDefault().unregister(this)
    }

    override fun getPageName(): String {
        // Gives, for example, "NewTemplateListFragment-Comics" for a category named Comics.
        var name = javaClass.simpleName
        val cname = arguments?.getString("name","")
        name = "$name-$cname"
        return name
    }


    private lateinit var mAdapter: NewTemplatelListAdapter
    var id: Int? = 0
    private val sourceData = arrayListOf<TemplateData>()
    var pageIndex = 1

    override fun addItemDecoration(recyclerView: RecyclerView) {
        super.addItemDecoration(recyclerView)
        recyclerView.addItemDecoration(ItemDecoration())
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<List<TemplateData>> {
        if (isLoadmore){
            pageIndex++
        }else{
            pageIndex=1
        }
        // Reads the id on every request; it throws if the fragment has no arguments.
        id = arguments!!.getInt("id")
        // All request values are sent as strings.
        val param = hashMapOf("category" to id.toString(), "sOfPage" to BaseListPrnsenter.PAGE_COUNT.toString(),
            "pIndex" to pageIndex.toString())
        return RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java).getTemplate(param)
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: List<TemplateData>, hasMore: Boolean) {
        if (!isLoadmore) {
            sourceData.clear()
        }
        sourceData.addAll(data)

        // Footer item shown when there is nothing more to load
        if (!hasMore){
            val data = TemplateData()
            data.id = "NO_MORE_DATA"
            sourceData.add(data)
        }
        // Disables load-more once the last page has arrived, so no request is made past it.
        setEnableLoadMore(hasMore)
        mAdapter.notifyDataSetChanged()

    }

    fun setData(data: MutableList<TemplateData>) {
        if (data.isEmpty()) {
            showEmptyView()
        }
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        // Depends on mAdapter, so getAdapter must have run before the grid measures spans.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemViewType = mAdapter.getItemViewType(position)
                // Big, no-more and unknown types fill both columns; only small normal items share
                // a row two at a time.
                return when {
                    itemViewType == NewTemplatelListAdapter.ItemType.BIG_TYPE.type -> {
                        2
                    }
                    itemViewType == NewTemplatelListAdapter.ItemType.NO_MORE.type -> {
                        2
                    }
                    itemViewType == NewTemplatelListAdapter.ItemType.SMALL_NORMAL_TYPE.type -> {
                        1
                    }
                    else -> {
                        2
                    }
                }
            }
        }
        return layoutManager
    }

    override fun getAdapter(): NewTemplatelListAdapter {

        // Keeps a reference so the callbacks can notify it and the span lookup can read view
        // types.
        return NewTemplatelListAdapter(sourceData).also { mAdapter = it }
    }

    /**
     * Reloads on bus event 259, but only while the fragment is visible to the user.
     */
    @Subscribe(code = 259)
    fun refreshList() {
        if (isVisibleToUsers()) {
            loadData()
        }
    }
}
