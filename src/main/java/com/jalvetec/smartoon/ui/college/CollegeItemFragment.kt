/*
 * Shows a paged list of college items for one category passed in through the fragment's arguments.
 * Pages are fetched through a Retrofit service and appended to or replace the adapter's list. The
 * pull-to-refresh layout, the RxBus refresh event and a successful sign-up result all reset to
 * page one. mPage, isLoadMore and mAdapter are shared between the refresh listener, loadDatas and
 * its callback, so the adapter must exist before the first load. Each row's layout and click
 * target depend on whether the category type is offline or online.
 */
package com.jalvetec.smartoon.ui.college

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.model.CollegeCategory
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.footer.ClassicsFooter
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshLoadmoreListener
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_college_item.*
import kotlinx.android.synthetic.main.item_college_offline_layout.view.iv_college_item_offline_img
import kotlinx.android.synthetic.main.item_college_online_layout.view.*

class CollegeItemFragment : BaseFragment<BasePresenter>() {

    // Request code for the offline activity screen; onActivityResult compares against it to decide
    // whether to reload.
    val CODE_ACT_SIGNUP = 17680

    companion object {
        private const val KEY_CATEGORY = "category"
        /**
         * Places the category in the arguments bundle under KEY_CATEGORY, which the lazy category
         * property reads back.
         */
        fun newInstance(category: CollegeCategory): CollegeItemFragment {
            return CollegeItemFragment().apply {
                arguments = bundleOf(KEY_CATEGORY to category)
            }
        }
    }

    // Read on first use; a fragment created without these arguments throws here because of the
    // non-null assertion.
    private val category by lazy {
        arguments!!.getSerializable(KEY_CATEGORY) as CollegeCategory
    }
    lateinit var mAdapter: AcrobatAdapter<CollegeItemData>
    // True while the pending request is a load-more, so the callback appends instead of replacing.
    var isLoadMore: Boolean = false
    var mPage = 1
    // Holds every list request so onDestroyView can dispose any that are still pending.
    private val mDisposables = CompositeDisposable()

    override fun initFragmentConfig(fragmentConfig: FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        fragmentConfig.apply {
            applyRxBus = true
        }
    }

    // The adapter is built before loadDatas because the request callback reads and writes
    // mAdapter.data, and a lateinit read before assignment would throw.
    override fun init(savedInstanceState: Bundle?) {
        mAdapter = getAdapter()
        initFrefrsh()
        rv_college_list.adapter = mAdapter
        rv_college_list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        loadDatas()
    }

    fun initFrefrsh() {

        val stateFooter = ClassicsFooter(context)
        sl_college_layout.setRefreshFooter(stateFooter)
        sl_college_layout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Clears the footer's finished state so load-more can run again after a refresh.
                stateFooter.setLoadmoreFinished(false)
                refresh()
            }

            override fun onLoadmore(refreshlayout: RefreshLayout) {
                // The page is advanced before loading, so the request asks for the next page.
                mPage++
                isLoadMore = true
                loadDatas()
            }

        })

    }

    // Also runs on RxBus event code 260 on the main thread and after a successful sign-up result.
    // Each call resets to page one and replaces the list.
    @Subscribe(code = 260, threadMode = ThreadMode.MAIN)
    fun refresh() {
        mPage = 1
        isLoadMore = false
        loadDatas()
    }

    fun loadDatas() {
        // Builds the query from baseLoadParam with 10 and the current page, then sets fPage to 10.
        val map = baseLoadParam(10, mPage)
        map["fPage"] = 10
        // Category id 0 additionally sends recommend=1.
        if (category.id == 0)
            map["recommend"] = 1
        val service = RetrofitMgr.commonRetrofit.create(JalveTecApi.CollegeApi::class.java)
        mDisposables.add(service.getCollegeList(category.id.toString(), map)
                .schedule()
                .subscribe(Consumer { data ->

                    val items = data.data

                    // For a load-more, the current rows are inserted before the new page. For
                    // example, 10 shown rows plus 10 fetched rows become 20, with the new ones at
                    // positions 10 to 19.
                    if (isLoadMore) {
                        items.addAll(0, mAdapter.data)
                    }
                    mAdapter.data = items
                    if (isLoadMore) {
                        sl_college_layout?.finishLoadmore()
                    } else {
                        // After a full reload the list scrolls back to the top. The safe calls
                        // skip view work if the views are already gone.
                        rv_college_list?.smoothScrollToPosition(0)
                        sl_college_layout?.finishRefresh()
                    }

                    // Emptiness is checked on the merged list. A load-more that returns nothing
                    // while rows are already shown still hides the error view.
                    if (items.isEmpty()) {
                        showErrorView(true)
                    } else {
                        hideErrorView()
                    }
                }, Consumer { e ->
                    e.printStackTrace()
                    // Any request failure shows the no-network view, whether it was a refresh or a
                    // load-more.
                    showErrorView(false)
                }))

    }

    // Stops both the refresh and load-more animations and disables load-more, which stays off
    // until hideErrorView re-enables it.
    fun showErrorView(isEmpty: Boolean) {
        state_layout.setVisible(true)
        if (isEmpty) {
            state_layout.showEmptyView()
        } else {
            state_layout.showNoNetworkView()
        }
        sl_college_layout.finishLoadmore()
        sl_college_layout.setEnableLoadmore(false)
        sl_college_layout.finishRefresh()
    }

    fun hideErrorView() {
        state_layout.setVisible(false)
        sl_college_layout.setEnableLoadmore(true)
    }

    // Click handlers are attached once per created view and read the holder's position only when
    // clicked, so recycled views open the item they currently show.
    fun getAdapter(): AcrobatAdapter<CollegeItemData> {
        return AcrobatAdapter<CollegeItemData> {
            itemDSL {
                resId(getLayout())
                onViewCreate { _, view, viewHolder ->
                    if (category.type == ValueOf.CollegeItemType.OFFLINE_CURSOR) {
                        view.iv_college_item_offline_img.round(5f)
                        view.click {
                            // adapterPosition is negative when the holder no longer maps to an
                            // item, and such clicks are ignored.
                            if (viewHolder.adapterPosition >= 0) {
                                val data = mAdapter.data.getSafe(viewHolder.adapterPosition)
                                val intent = Intent(context, OfflineWebActivity::class.java).apply {
                                    val datas: Array<Pair<String, Any>> = arrayOf("web_title" to getS(R.string.act_detail), "web_url" to UrlHelper.getOfflineActivityUrl(data.id), "data" to data)
                                    val bundle = bundleOf(*datas)
                                    putExtras(bundle)
                                }
                                // Started for a result with CODE_ACT_SIGNUP so that an OK result
                                // reloads the list.
                                this@CollegeItemFragment.startActivityForResult(intent, CODE_ACT_SIGNUP)
                            }
                        }
                    } else {
                        view.iv_college_item_img.round(5f)
                        view.click {
                            // The click does nothing when getSafeNull yields null. Inside apply,
                            // id is the clicked item's id.
                            mAdapter.data.getSafeNull(viewHolder.adapterPosition)?.apply {
                                val intent = Intent(activity, LessonsDetailActivity::class.java).apply {
                                    val datas: Array<Pair<String, Any>> = arrayOf(LessonsDetailActivity.DATA_KEY to id)
                                    val bundle = bundleOf(*datas)
                                    putExtras(bundle)
                                }
                                startActivity(intent)
                            }
                        }
                    }
                }
                // The branch must match the layout chosen by getLayout, because each branch uses
                // views from only one of the two item layouts.
                showItem { data, adapterPosition, viewHolder ->
                    if (category.type == ValueOf.CollegeItemType.OFFLINE_CURSOR) {
                        showItemOffline(context, data, viewHolder)
                    } else {
                        context.loadImage(data.coverPicture, viewHolder.iv_college_item_img)
                        viewHolder.tv_college_item_title.text = data.name
                        viewHolder.tv_college_item_status.text = data.signUpInfo
                        viewHolder.apply {
                            // Free items show the free string and hide the price icon. Others show
                            // the formatted price with its icon.
                            tv_college_item_price.text = if (data.isFree) {
                                iv_college_item_price_icon.setVisible(false)
                                getS(R.string.free)
                            } else {
                                iv_college_item_price_icon.setVisible(true)
                                LhStringUtils.getDisplayPrice(data.price)
                            }
                            // The original price and its icon are shown only when that price
                            // differs from the current price.
                            if (data.originalPrice == data.price) {
                                tv_college_item_origin_price.setVisible(false)
                                iv_college_item_origin_price_icon.setVisible(false)
                            } else {
                                tv_college_item_origin_price.text = LhStringUtils.getDisplayPrice(data.originalPrice)
                                tv_college_item_origin_price.setVisible(true)
                                iv_college_item_origin_price_icon.setVisible(true)
                            }
                        }
                        // The description view is hidden when the description is empty, so rows
                        // without one collapse.
                        if (LhStringUtils.isEmpty(data.description)) {
                            viewHolder.tv_college_item_desc.setVisible(false)
                        } else {
                            viewHolder.tv_college_item_desc.setVisible(true)
                            viewHolder.tv_college_item_desc.text = data.description
                        }
                    }

                }
            }
        }
    }

    // Uses the same category.type test as onViewCreate and showItem, so the inflated layout holds
    // the views they reference.
    fun getLayout(): Int {
        return if (category.type == ValueOf.CollegeItemType.OFFLINE_CURSOR) {
            R.layout.item_college_offline_layout
        } else {
            R.layout.item_college_online_layout
        }
    }

    override fun onDestroyView() {
        // Disposes pending requests before the views go away, so no callback runs against a
        // destroyed view.
        mDisposables.clear()
        super.onDestroyView()
    }

    override fun getResId() = R.layout.fragment_college_item

    override fun getPageName() = "学院"
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the offline activity screen triggers a reload. Other codes and
        // results leave the list unchanged.
        if (requestCode == CODE_ACT_SIGNUP && resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }
}
