/*
 * Shows a bottom drawer listing the comments of one video, laid over an activity's content frame.
 * The constructor inflates the drawer, wires its buttons, builds the list adapter and asks for the
 * first page; load-more on the refresh layout asks for later pages, while posting or deleting a
 * comment goes back to page one through refreshList. Every load reply updates the rows held in
 * mAdapter, mCommentCount and the count label, and a successful post or delete also broadcasts the
 * new count on RxBus as UpdateCommentData. show attaches the view and opens the drawer, and the
 * drawer's dismiss listener detaches it again.
 */
package com.jalvetec.smartoon.ui.comment

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.data.CommentItemData
import com.jalvetec.business.data.UpdateCommentData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.time.parsetLHTime
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.footer.ClassicsFooter
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshLoadmoreListener
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.ForgetPwdActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.item_comment_item_layout.view.*
import kotlinx.android.synthetic.main.popup_comment_list.view.*

class CommentView @JvmOverloads constructor(val videoId: String, val authorId: Long, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        FrameLayout(context, attrs, defStyleAttr) {

    // Created on first use; initFrefrsh installs it only when the refresh layout has no footer
    // yet.
    val classicsFooter: ClassicsFooter by lazy {
        ClassicsFooter(context)
    }
    // Assigned in initFrefrsh; both load callbacks call finishLoadmore on it.
    lateinit var mRefreshView: SmartRefreshLayout
    // The activity content frame that show added this view to; removeView detaches from it, and it
    // stays null if show found no ContentFrameLayout.
    private var decorView: ContentFrameLayout? = null
    // The inflated popup_comment_list root and this view's only child, so the synthetic view
    // lookups used below resolve inside it.
    var drawerLayout: DrawerCommentLayout
    // Page sent to the server. The first request leaves while it is still 0; init then sets it to
    // 1, so the first load-more asks for page 2, and refreshList resets it to 1.
    var mPage = 0
    // Called with true when show opens the drawer and with false when the drawer is dismissed.
    var stateChangeListener: ((Boolean) -> Unit)? = null

    // Built on the first showEditComment; its callback passes the typed text to postComment.
    private val editPopup: EditCommentPopupWindow by lazy {
        EditCommentPopupWindow(context) { msg ->
            postComment(msg)
        }
    }

    // Set to the server's total after each successful load; post and delete change it by one
    // locally before their reload overwrites it again.
    var mCommentCount = 0

    // While true, the next successful reply replaces the rows and scrolls to the top instead of
    // appending; the success handler clears it after every reply.
    var isRefresh = false

    lateinit var mAdapter: AcrobatAdapter<CommentItemData>

    init {
        // Inflated without a parent and then added with match-parent params, so it fills this
        // frame.
        drawerLayout = LayoutInflater.from(context).inflate(R.layout.popup_comment_list, null, false) as DrawerCommentLayout
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(drawerLayout, layoutParams)

        cl_edit_comment.setOnClickListener {
            showEditComment()
        }
        iv_comment_close.setOnClickListener {
            hide()
        }
        view_mask.setOnClickListener {
            hide()
        }
        // The adapter must exist before loadDatas, whose reply reads and fills mAdapter.data.
        initCommentRecyclerView()
        loadDatas()
        initFrefrsh()
        mPage = 1
    }

    // On body code 200 the count goes up, is broadcast and page one is reloaded; any other code
    // shows the server message if there is one, and a transport error shows a fixed failure toast.
    fun postComment(message: String) {
        showLoadingView()
        (RetrofitMgr.commonRetrofit
                .create(JalveTecApi.CommentApi::class.java)
                .postComment(videoId, message)).schedule()
                .subscribe(Consumer {
                    hideLoadingView()
                    if (it.code == 200) {
                        // Bumped locally so listeners get the new count at once; the reload that
                        // follows replaces it with the server total.
                        mCommentCount++
                        RxBus.getDefault().post(UpdateCommentData(videoId, mCommentCount))
                        ToastUtils.show("comment succeeded!")
                        refreshList()
                    } else {
                        it.msg?.let { msg -> ToastUtils.show(msg) }
                    }
                }, Consumer {
                    hideLoadingView()
                    ToastUtils.show("comment failed!")
                })
    }

    // isRefresh is set before the request so the reply clears the old rows rather than appending
    // page one after them.
    fun refreshList() {
        isRefresh = true
        mPage = 1
        loadDatas()
    }

    // Only a logged-in user with a bound phone gets the editor; others are sent to LoginActivity
    // with pageId "comment", or to ForgetPwdActivity with BindPhone "true".
    private fun showEditComment() {
        if (AccountUtils.hasLogined()) {
            if (AccountMgr.isBindPhone()) {
                editPopup.showAtLocation(parentView, Gravity.BOTTOM, 0, 0)
                editPopup.popupSoftInput()
            } else {
                ToastUtils.show("请先绑定手机号码")
                val intent = Intent(context, ForgetPwdActivity::class.java)
                intent.putExtras(bundleOf("BindPhone" to "true"))
                context.startActivity(intent)
            }
        } else {
            ToastUtils.show("please login first")
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtras(bundleOf("pageId" to "comment"))
            context.startActivity(intent)
        }
    }

    private fun initCommentRecyclerView() {
        rv_comment_list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mAdapter = getCommentAdapter()
        rv_comment_list.adapter = mAdapter
    }

    // The null-footer check installs the footer and listener only once. Pull-to-refresh is
    // disabled, so onRefresh stays empty and only load-more fetches data.
    fun initFrefrsh() {
        mRefreshView = sl_comment_layout
        if (mRefreshView.refreshFooter == null) {
            mRefreshView.setRefreshFooter(classicsFooter)
            mRefreshView.setEnableRefresh(false)
            mRefreshView.setEnableLoadmore(true)
            mRefreshView.setOnRefreshLoadmoreListener(object : OnRefreshLoadmoreListener {
                override fun onRefresh(refreshlayout: RefreshLayout) {

                }

                override fun onLoadmore(refreshlayout: RefreshLayout) {
                    // The page is advanced before the request, so the reply appends the next page
                    // after the current rows.
                    mPage++
                    loadDatas()
                }
            })
        }
    }

    // Fetches page mPage of videoId's comments; the same handler serves the first load, load-more
    // and refreshList, told apart only by isRefresh.
    private fun loadDatas() {
        (RetrofitMgr.commonRetrofit
                .create(JalveTecApi.CommentApi::class.java)
                .getFinderCommentList(videoId, mPage, 10, 10)).schedule()
                .subscribe(Consumer {
                    // Stops the footer's load-more animation whatever the reply holds.
                    mRefreshView.finishLoadmore()
                    if (it.isSuccess()) {
                        // The adapter's own list is changed in place and then passed back through
                        // setData.
                        val datas = mAdapter.data
                        if (isRefresh) {
                            datas.clear()
                        }
                        datas.addAll(it.data)
                        mAdapter.setData(datas)
                        mAdapter.notifyDataSetChanged()
                        // The count comes from the reply's total, not from the number of rows
                        // shown: after two pages of 10 with total 35, the label shows 35.
                        mCommentCount = it.total
                        if (datas.isEmpty()) {
                            showEmptyView()
                        } else {
                            hideEmptyView()
                        }
                        tv_comment_count.text = String.format("%d条留言", mCommentCount)
                        if (isRefresh) {
                            rv_comment_list.smoothScrollToPosition(0)
                        }
                    } else {
                        // A failed reply shows the empty view only when no rows are shown;
                        // otherwise it just hides the spinner.
                        if (mAdapter.data.isEmpty()) showEmptyView() else hideLoadingView()
                    }
                    isRefresh = false
                }, Consumer {
                    mRefreshView.finishLoadmore()
                    if (mAdapter.data.isEmpty()) showEmptyView() else hideLoadingView()
                    ToastUtils.show(it.localizedMessage)
                })
    }

    // The long-click listener is attached once per created row view, while showItem stores each
    // bound comment in the view's tag, so a recycled row deletes the comment it currently shows.
    fun getCommentAdapter(): AcrobatAdapter<CommentItemData> {
        return AcrobatAdapter<CommentItemData> {
            itemDSL {
                resId(R.layout.item_comment_item_layout)
                onViewCreate { _, itemView, _ ->
                    // the bound comment is kept in the item view's tag by showItem
                    itemView.setOnLongClickListener {
                        val item = it.tag as CommentItemData
                        handleLongClick(item)
                        return@setOnLongClickListener true
                    }
                }
                showItem { item, _, itemView ->
                    itemView.tag = item
                    // createTime is multiplied by 1000 before formatting, so a value of 60 is
                    // passed on as 60000.
                    itemView.tv_comment_time.text = parsetLHTime(item.createTime*1000)
                    item.from?.let {
                        loadImage(this@CommentView.context, it.headImgUrl, itemView.iv_comment_user_face, R.drawable.def_user_icon)
                        itemView.tv_comment_user_name.text = it.nickname
                    }
                    itemView.tv_comment_content.text = item.message
                }
            }
        }
    }

    // Nothing is attached unless android.R.id.content is a ContentFrameLayout; the view is then
    // added at the bottom with wrap-content height.
    fun show(activity: AppCompatActivity) {
        activity.window?.decorView?.findViewById<View>(android.R.id.content)?.let {
            if (it is ContentFrameLayout) {
                decorView = it
                val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.BOTTOM
                decorView?.addView(this, layoutParams)
                decorView?.let { _ ->
                    drawerLayout.setOnDismissListener {
                        // Listeners hear false before the view leaves the content frame.
                        stateChangeListener?.invoke(false)
                        removeView()
                    }
                    // open the drawer once it has been laid out
                    drawerLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        // The listener removes itself on its first call, so each show opens the
                        // drawer once, after the first layout pass, and later layouts do not
                        // toggle it again.
                        override fun onGlobalLayout() {
                            stateChangeListener?.invoke(true)
                            drawerLayout.toggleState()
                            drawerLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }
            }
        }
    }

    fun setOnStateChangeListener(listener: ((Boolean) -> Unit)?) {
        stateChangeListener = listener
    }

    // Swaps the list for the empty text and also hides the spinner.
    private fun showEmptyView() {
        tv_comment_empty.setVisible(true)
        rv_comment_list.setVisible(false)
        hideLoadingView()
    }

    fun showLoadingView() {
        loading.setVisible(true)
    }

    fun hideLoadingView() {
        loading.setVisible(false)
    }

    // Shows the list again and hides the spinner.
    private fun hideEmptyView() {
        tv_comment_empty.setVisible(false)
        rv_comment_list.setVisible(true)
        hideLoadingView()
    }

    // Only toggles the drawer; the dismiss listener set in show does the detaching.
    fun hide() {
        drawerLayout.toggleState()
    }

    private fun removeView() {
        decorView?.removeView(this)
    }

    // Only the comment's author or the video's author (authorId) gets the delete dialog; a comment
    // with no from, or any other user, gets nothing.
    fun handleLongClick(data: CommentItemData) {
        data.from?.let { from ->
            if (from.userId == AccountUtils.userId || authorId == AccountUtils.userId) {
                val dialog = getDialogInstance(getS(R.string.cancel), getS(R.string.delete),
                        "Delete comments?")
                dialog.callback({
                }, {
                    showLoadingView()
                    // Unlike posting and loading, deletion goes through jalvetecRetrofit and reads
                    // the HTTP status code rather than a body code.
                    (RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.CommentApi::class.java)
                            .deleteComment(videoId, data.id)).schedule().subscribe(Consumer {
                        hideLoadingView()
                        // On HTTP 200 the count goes down, is broadcast and page one is reloaded;
                        // other codes show the HTTP message, and a transport error is only
                        // printed.
                        when (it.code()) {
                            200 -> {
                                ToastUtils.show("Delete success")
                                mCommentCount--
                                RxBus.getDefault().post(UpdateCommentData(videoId, mCommentCount))
                                refreshList()
                            }
                            else -> {
                                ToastUtils.show(it.message())
                            }
                        }
                    }, Consumer {
                        hideLoadingView()
                        it.printStackTrace()
                    })
                }, {

                })
                // The view must have been created with a BaseActivity context, since its fragment
                // manager hosts the dialog.
                dialog.show((context as BaseActivity<*>).supportFragmentManager, "")
            }
        }
    }

    // True only while the drawer reports the OPEN state.
    fun isShowing(): Boolean {
        return drawerLayout.state == DrawerCommentLayout.State.OPEN
    }

}
