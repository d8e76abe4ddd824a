/*
 * Runs a list screen with pull-to-refresh and load-more: init finds the recycler, the refresh
 * layout and an optional state layout in fragment_refresh_list, installs the subclass's layout
 * manager and adapter, wires the listeners, then calls the presenter's onCreate. Pulling down
 * calls loadData(true), scrolling to the end calls loadMore(), and the state layout's retry calls
 * loadData(false). The presenter answers through the IBaseLoadView callbacks, which update the
 * adapter, the state overlay or the footer. The shared classicsFooter keeps the no-more-pages flag
 * set by noLoadMore until the next refresh.
 */
package com.jalvetec.laihuabase.base.load

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.laihuabase.R
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.footer.ClassicsFooter
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshLoadmoreListener
import com.jalvetec.laihuabase.widget.statelayout.StateLayout

abstract class AbsRefreshFragment<D> : BaseFragment<SimpleLoadPresenter<D>>(), IBaseLoadView<D>{

    protected lateinit var recyclerView: RecyclerView
    protected var stateLayout: StateLayout? = null
    protected val classicsFooter: ClassicsFooter by lazy { ClassicsFooter(context) }
    protected lateinit var smartRefreshLayout: SmartRefreshLayout
    lateinit var rAdapter: AcrobatAdapter<D>
        protected set

    override fun getResId(): Int {
        return R.layout.fragment_refresh_list
    }

    override fun init(savedInstanceState: Bundle?) {
        // The presenter is created first because the listeners and the final onCreate call all
        // reach it through mPresenter.
        mPresenter = onCreateLoadPresenter(savedInstanceState)
        // The view is read with !!, so init must only run once the fragment's view exists.
        recyclerView = view!!.findViewById(R.id.recycler_list)
        smartRefreshLayout = view!!.findViewById(R.id.layout_refresh)
        // stateLayout is nullable and every use goes through ?., so without state_layout the
        // screen still works but loses its loading, empty and error overlays.
        stateLayout = view!!.findViewById(R.id.state_layout)
        with(recyclerView) {
            layoutManager = this@AbsRefreshFragment.getLayoutManager()
            setHasFixedSize(true)
        }
        rAdapter = getAdapter()
        initRefreshLayout()
        // When the adapter fires its empty event, the state layout switches to its empty view.
        rAdapter.setEmptyEvent {
            showEmpty()
        }
        with(recyclerView){
            adapter = rAdapter
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // onCreate comes last, so any load it starts finds the adapter attached and the listeners
        // in place.
        mPresenter.onCreate()
    }

    protected abstract fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<D>

    abstract fun getLayoutManager(): RecyclerView.LayoutManager

    protected abstract fun getAdapter(): AcrobatAdapter<D>

    private fun initRefreshLayout() {
        onInitRefreshLayout()
        onInitStateLayout()
    }

    protected open fun onInitStateLayout() {
        stateLayout?.setBackgroundColor(Color.WHITE)
        stateLayout?.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun loginClick() {

            }

            override fun refreshClick() {
                // A retry from the state layout passes false, while a pull gesture passes true.
                mPresenter.loadData(false)
            }
        })
    }

    protected open fun onInitRefreshLayout() {
        smartRefreshLayout.setRefreshFooter(classicsFooter)
        smartRefreshLayout.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
            override fun onLoadmore(refreshlayout: RefreshLayout) {
                mPresenter.loadMore()
            }

            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Clears the finished flag that noLoadMore set, so load-more works again after a
                // refresh.
                classicsFooter.setLoadmoreFinished(false)
                mPresenter.loadData(true)
            }
        })
    }

    override fun showPage(resultData: ResultData<ArrayList<D>>) {
        rAdapter.setData(resultData.data)
    }

    override fun showLoading() {
        stateLayout?.showLoadingView()
    }

    override fun hideLoading() {
        stateLayout?.hide()
    }

    override fun showEmpty() {
        stateLayout?.showEmptyView()
    }

    override fun showLoadFailed() {
        stateLayout?.showErrorView()
    }

    override fun showNetError() {
        stateLayout?.showNoNetworkView()
    }

    override fun onRefreshFinish() {
        smartRefreshLayout.finishRefresh()
    }

    override fun handleNeedLogin() {

    }

    override fun noLoadMore() {
        // Ends the load-more gesture and marks paging as finished until the next refresh.
        smartRefreshLayout.finishLoadmore(true)
        classicsFooter.setLoadmoreFinished(true)
    }

    override fun finishLoadMore(success: Boolean) {
        smartRefreshLayout.finishLoadmore(success)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (isVisibleToUser){
            mPresenter.onPageVisibleToUser()
        } else {
            mPresenter.onPageInvisibleToUser()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.dropView()
    }

    fun getSimplePresenter() = mPresenter

    protected fun getItemPos(view: View): Int {
        val childAdapterPosition = recyclerView.getChildAdapterPosition(view)
        // getChildAdapterPosition gives a negative value for a view with no known position, and
        // that case is returned as 0, the first item.
        return if (childAdapterPosition < 0) 0 else childAdapterPosition
    }

    fun getItemData(pos: Int) = rAdapter.data.getSafe(pos)

    fun setCanRefresh(canRefresh: Boolean) {
        // Only the pull-down gesture is toggled, and load-more is left as it was.
        smartRefreshLayout.setEnableRefresh(canRefresh)
    }
}
