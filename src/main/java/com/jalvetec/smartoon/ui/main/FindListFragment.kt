/*
 * Shows a paged list of find-feed templates, with like, comment, share, report and detail actions
 * on each row. getObservable builds each page request, and the base list class passes the result
 * to loadDataCallback. That method fills sourceData, the list the adapter from getAdapter renders.
 * On the last page a sentinel item with id "NONE" is appended, which the adapter's view-type
 * function maps to an "all loaded" footer. Rx bus subscribers for like-state and comment-count
 * events change sourceData in place and refresh the adapter, while requestGreat sends like toggles
 * and keeps at most one such request subscribed.
 */
package com.jalvetec.smartoon.ui.main

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.UpdateCommentData
import com.jalvetec.business.data.isGreat
import com.jalvetec.business.data.toggleGreat
import com.jalvetec.business.data.rxevent.FindGreatStateEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.time.parsetLHTime
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.common.adapter.ItemHolder
import com.jalvetec.laihuabase.common.adapter.SimpleAdapter
import com.jalvetec.laihuabase.common.adapter.onClick
import com.jalvetec.laihuabase.common.adapter.setText
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BaseListPrnsenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.comment.CommentView
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.utils.LottieLoadHelper
import com.jalvetec.smartoon.utils.LottieName
import com.jalvetec.smartoon.utils.ShareFindData
import com.jalvetec.smartoon.utils.gotoInternalShareBoard
import com.jalvetec.smartoon.utils.shareTitle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.item_find_layout.view.*
import kotlinx.android.synthetic.main.item_no_more_data.view.*

class FindListFragment : BaseListFragment<SimpleAdapter<TemplateData>, List<TemplateData>>() {
    // Set on each comment-button tap and unset until the first one, which is why interceptBack
    // checks isInitialized.
    lateinit var mCommentView: CommentView

    companion object {
        /**
         * The id goes into arguments under "id", and getObservable reads it back with a non-null
         * assertion, so instances must be made through this factory.
         */
        fun create(id: Int) = FindListFragment().apply {
            arguments = bundleOf("id" to id)
        }
    }

    // Built lazily on the first "more" tap because it needs the attached activity; confirming only
    // shows the report-success toast.
    private val dialog by lazy {
        val cancel = R.string.cancel
        val sure = R.string.report
        val content = R.string.do_you_confirm_reporting_the_work
        getDialogInstance(activity!!, cancel, sure, content).apply {
            callback(right = {
                ToastUtils.show(R.string.report_success)
            })
        }
    }
    //标签ID
    @get:JvmName("getId_2")
    var id: Int? = 0

    // One-based page number.
    var pageIndex = 1

    private lateinit var mAdapter: SimpleAdapter<TemplateData>

    // Shared with the adapter by reference, so changes here followed by a notify call are what
    // update the screen; it may end with the "NONE" sentinel.
    private var sourceData = arrayListOf<TemplateData>()

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Needed so the @Subscribe methods below receive bus events.
        fragmentConfig.applyRxBus = true
    }

    override fun addItemDecoration(recyclerView: RecyclerView) {
        super.addItemDecoration(recyclerView)
        // A 1dp divider converted to pixels.
        val line = 1f.dip2px()
        recyclerView.addItemDecoration(ListItemDecoration(line, Color.parseColor("#eeeeee")))
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<List<TemplateData>> {
        // After pages 1 and 2 have loaded, a load-more asks for pIndex 3, while a refresh goes
        // back to 1.
        pageIndex = if (isLoadmore) pageIndex + 1 else 1
        id = arguments?.getInt("id")!!
        // Page size comes from BaseListPrnsenter.PAGE_COUNT, and both values are sent as strings.
        val params = hashMapOf(
                "sOfPage" to BaseListPrnsenter.PAGE_COUNT.toString(),
                "pIndex" to pageIndex.toString()
        )
        return RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.HomeApi::class.java).getFindData(params)
    }

    // Only the empty case is handled here; non-empty data is not stored.
    fun setData(data: List<TemplateData>) {

        if (data.isEmpty()) {
            showEmptyView()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshItemGreatState(event: FindGreatStateEvent) {
        // event.position is used as a direct index into sourceData, so it must refer to the row as
        // it is currently listed.
        val templateData = sourceData[event.position]
        templateData.toggleGreat()
        mAdapter.notifyDataSetChanged()
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: List<TemplateData>, hasMore: Boolean) {
        // A refresh replaces the rows (dropping any old sentinel), while a load-more appends to
        // them.
        if (!isLoadmore) sourceData.clear()
        sourceData.addAll(data)
        // The sentinel is added only when the server reports no more pages;
        // setEnableLoadMore(hasMore) then turns load-more off, so nothing is appended after it.
        if (!hasMore) {
            val templateData = TemplateData()
            templateData.id = "NONE"
            sourceData.add(templateData)
        }
        setEnableLoadMore(hasMore)
        mAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentChange(data: UpdateCommentData) {
        // Every row is scanned and the last match wins; with no match, position stays 0 and row 0
        // is redrawn.
        var position = 0
        sourceData.forEachIndexed { index, templateData ->
            if (templateData.id == data.id) {
                templateData.timesOfComment = data.counter
                position = index
            }
        }
        mAdapter.notifyItemChanged(position)
    }

    override fun getAdapter(): SimpleAdapter<TemplateData> {
        // View type 0 is a normal find row.
        val holder: ItemHolder<TemplateData> = ItemHolder<TemplateData>(R.layout.item_find_layout, 0)
                .bindData { templateData: TemplateData, i: Int ->
                    setText(itemView.title, templateData.title)
                    setText(itemView.tv_comment_number, templateData.timesOfComment.toString())
                    templateData.userInfo?.run {
                        itemView.userAvatar.elevation = 2f.dip2px().toFloat()
                        loadImage(context, headImgUrl, itemView.userAvatar, R.drawable.def_user_icon, R.drawable.def_user_icon)
                        itemView.userName.text = nickname
                        setText(itemView.userName, nickname)
                    }
                    // createTime is in seconds and is multiplied by 1000 into milliseconds before
                    // formatting, so 1500 becomes 1500000.
                    setText(itemView.publishTime, (templateData.createTime.toLong() * 1000).parsetLHTime())
                    // The icon and count are always set from the item's own state, so recycled
                    // views do not keep a previous item's look.
                    this@FindListFragment.updateGreatInfo(templateData, itemView.iv_praise, itemView.tv_praise_number)
                    loadImage(context, templateData.screen, itemView.iv_content, R.drawable.template_placeholder, R.drawable.template_placeholder)
                }.bindEvent { templateData, position ->
                    onClick(itemView.iv_content) {
                        val intent = Intent(this@FindListFragment.activity, FindDetailActivity::class.java)
                        // Opens the detail screen with the tapped item and its row position as
                        // "index".
                        intent.putExtras(bundleOf(FindDetailActivity.DATA_KEY to it, "index" to position))
                        this@FindListFragment.startActivity(intent)
                    }
                    onClick(itemView.iv_more) {
                        context?.let {
                            this@FindListFragment.fragmentManager?.run {
                                dialog.show(this, "")
                            }
                        }
                    }
                    onClick(itemView.iv_praise) {
                        if (AccountUtils.hasLogined()) {
                            // Taps while the Lottie animation runs are ignored, so one animation
                            // cannot trigger two requests.
                            if (!itemView.iv_lottie.isAnimating) {
                                // The icon changes before the request is sent, and the animation
                                // plays only when liking.
                                if (!it.isGreat()) {
                                    itemView.iv_praise.setImageResource(R.drawable.icon_like_pressed)
                                    LottieLoadHelper.loadLottie(itemView.iv_lottie, LottieName.LIKE)
                                } else {
                                    itemView.iv_praise.setImageResource(R.drawable.icon_like_normal)
                                }
                                // When the server answers, requestGreat redraws the icon and count
                                // from the data, which undoes this icon change if the call fails.
                                this@FindListFragment.requestGreat(itemView, it, it)
                            }
                        } else {
                            // A user who is not logged in is sent to the login screen with this
                            // page's name and id.
                            val intent = Intent(this@FindListFragment.activity, LoginActivity::class.java)
                            intent.putExtras(bundleOf("pageName" to "发现", "pageId" to "FindFragment"))
                            this@FindListFragment.startActivity(intent)
                        }
                    }

                    onClick(itemView.iv_comment) {
                        // A new CommentView is made on each tap, replacing the reference that
                        // interceptBack checks.
                        this@FindListFragment.mCommentView = CommentView(it.id, it.userId.toLong(), context!!)
                        this@FindListFragment.mCommentView.show(getContext() as AppCompatActivity)
                    }
                    onClick(itemView.iv_share) {
                        ShareFindData().apply {
                            page = pageName
                            videoId = it.id
                            title = shareTitle(it.title)
                            cover = it.thumbnailUrl.getRealUrl()
                            url = it.url
                            direction = it.direction
                            userInfo = it.userInfo
                        }.let {
                            gotoInternalShareBoard(activity, it)
                        }
                    }
                }
        // View type 1 is the footer row for the sentinel.
        val noDataHolder: ItemHolder<TemplateData> = ItemHolder<TemplateData>(R.layout.item_no_more_data, 1)
                .bindData { templateData: TemplateData, i: Int ->
                    val view = itemView.tv_title
                    view.setBackgroundColor(Color.WHITE)
                    view.text = getS(R.string.all_loaded)
                }
        val inners = arrayOf(holder, noDataHolder)
        // The lambda returns 1 for the "NONE" sentinel and 0 otherwise, matching the type numbers
        // given to the two holders.
        mAdapter = SimpleAdapter(sourceData, inners) { t: TemplateData, i: Int ->
            when {
                t.id == "NONE" -> 1
                else -> 0
            }
        }
        return mAdapter
    }

    // Holds the latest like request; starting a new one disposes the old one, so only the most
    // recent tap's response is applied.
    var disposable: Disposable? = null

    fun requestGreat(itemView: View, t: TemplateData, data: TemplateData) {
        val observable = RetrofitMgr.commonRetrofit.create(JalveTecApi.HomeApi::class.java).findGreat(t.id)
        disposable?.run {
            dispose()
            disposable = null
        }
        disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The local like state flips only on success, but the row is redrawn either
                    // way.
                    if (it.isOk()) {
                        data.toggleGreat()
                    } else {
                        ToastUtils.show(R.string.praise_failed)
                    }
                    this.updateGreatInfo(data, itemView.iv_praise, itemView.tv_praise_number)
                }, {
                    // Shows the error message, or the generic praise-failed text when it has none,
                    // then redraws the row from its unchanged state.
                    ToastUtils.show(it.message ?: getString(R.string.praise_failed))
                    this.updateGreatInfo(data, itemView.iv_praise, itemView.tv_praise_number)
                })
    }

    // This string matches the page name passed to the login screen.
    override fun getPageName(): String = "发现"

    private fun updateGreatInfo(data: TemplateData, image: ImageView, count: TextView){
        image.setImageResource(if (data.isGreat()) R.drawable.icon_like_pressed else R.drawable.icon_like_normal)
        count.text = data.timesOfGreat.toString()
    }

    // Returns true when it handled the back press by hiding an open comment view, and false so the
    // caller handles back as usual.
    fun interceptBack(): Boolean {
        if (this::mCommentView.isInitialized) {
            if (mCommentView.isShowing()) {
                mCommentView.hide()
                return true
            }
        }
        return false
    }
}
