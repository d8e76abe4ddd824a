/*
 * Shows a paged four-column grid of materials from the element API. A tap adds the chosen material
 * to the creative canvas, and a double tap toggles whether it is collected. Loading starts in
 * onVisibleToUserChanged through presenter.loadElement; this fragment is the presenter's
 * ElementView, so getObservable builds the request and loadElementDataCallback or
 * loadElementFailure take the outcome into mData, the adapter and the state layout. The paging
 * state (pageIndex, isFirst) is shared between request building and the data callback, and init
 * must run before any data arrives because it creates the lateinit adapter. Subclasses change
 * behaviour through the open hooks: adapter, layout manager, empty layout, empty-data handling,
 * placeholders and per-item types.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.creative.ElementPresenter
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.isCollection
import com.jalvetec.business.data.setCollection
import com.jalvetec.business.data.rxevent.CollectListRefreshEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.fetchMaterialFile
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatDSL
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.widget.statelayout.StateLayout
import com.jalvetec.smartoon.ui.creative.revoke.addSettingBackgroundRevoke
import com.jalvetec.smartoon.ui.creative.sprite.AbstractSprite
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import com.jalvetec.smartoon.ui.creative.util.baseMaterialParamMap
import com.jalvetec.smartoon.ui.creative.util.collectionRequest
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.item_element.view.*

abstract class AbsListElementFragment : AbsElementFragment(), ElementPresenter.ElementView {

    // Created in init; methods that may run before init check ::adapter.isInitialized before
    // touching it.
    private lateinit var adapter: AcrobatAdapter<TemplateData>

    // Invoked from onViewCreated with the fragment's root view, after the base class has handled
    // the view.
    var viewCreatedListener: ((View) -> Unit)? = null

    // Holds every page loaded so far and is the list handed to the adapter; a refresh clears it
    // and a load-more appends to it.
    private val mData = ArrayList<TemplateData>()
    // Sent as sOfPage; a page that returns fewer items than this turns load-more off.
    val PAGE_COUNT = 40
    // Last page number received; a refresh sets it back to 1 and each successful load-more adds
    // one.
    private var pageIndex = 1
    // Lets only the first request show the full loading view; later requests rely on the load-more
    // footer.
    private var isFirst = true

    // Cleared as soon as visibility starts a load, so later visibility changes do not reload
    // unless it is set back to true.
    var isNeedRefreshData = true//是否重新刷新数据

    // Lazy, so the presenter is built on first use with this fragment as its view.
    private val presenter: ElementPresenter by lazy {
        ElementPresenter(this)
    }

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Turns off the base class's RxBus flag; this class registers itself in onCreate and
        // unregisters in onDestroy instead.
        fragmentConfig.applyRxBus = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getDefault().unregister(this)
    }

    fun setOnViewCreatedListener(listener: ((View) -> Unit)?) {
        viewCreatedListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreatedListener?.invoke(view)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Replaces the default loading view with the editor's loading layout.
        view!!.findViewById<StateLayout>(R.id.state_layout).setLoadingRes(R.layout.editor_loading_layout)
        // A value of 0 keeps the StateLayout's default empty view.
        getEmptyResLayoutId().takeIf { it != 0 }?.let {
            view!!.findViewById<StateLayout>(R.id.state_layout).setEmptyRes(it)
        }
        view!!.findViewById<RecyclerView>(R.id.material_rv).layoutManager = getLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.material_rv).addItemDecoration(ItemDecoration(getDividerWidth(), getDividerHeight(), false))
        adapter = getAdapter()
        view!!.findViewById<RecyclerView>(R.id.material_rv).adapter = adapter
        // Only load-more is wired up; pull-to-refresh is disabled below, so the first page is
        // loaded only through the visibility trigger.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnLoadmoreListener {
            presenter.loadElement(true)
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableRefresh(false)
    }

    open fun getDividerHeight(): Int {
        return getDividerWidth()
    }

    open fun getDividerWidth(): Int {
        // Splits the width left over after 280dp among four columns, e.g. 1080px wide at density
        // 3: (1080 - 840) / 4 = 60px.
        return ((ViewUtils.screenWidth - 280f.dip2px()) / 4)
    }

    // Skips the adapter notification when init has not yet created the adapter.
    override fun notifyDataChange() {
        super.notifyDataChange()
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
    }

    fun notifyItemRemove(position: Int) {
        if (::adapter.isInitialized) {
            adapter.notifyItemRemove(position)
        }
    }

    // Shows the empty view only when the adapter has no items; does nothing before init.
    fun tryShowEmptyView() {
        if (::adapter.isInitialized) {
            if (adapter.itemCount <= 0) {
                view!!.findViewById<StateLayout>(R.id.state_layout).showEmptyView()
            }
        }
    }

    // Default adapter with a single item type built by buildNormalItem; override it to add more
    // types.
    open fun getAdapter(): AcrobatAdapter<TemplateData> {
        return AcrobatAdapter{
            itemDSL {
                buildNormalItem(this@itemDSL)
            }
        }
    }

    // Binds the item layout, then routes a double tap to collecting and a single tap to onClick.
    fun buildNormalItem(dsl: AcrobatDSL<TemplateData>) {
        dsl.resId(R.layout.item_element)
        dsl.showItem(::showItem)
        dsl.onDoubleTap(::onDoubleTap)
        dsl.onClick { data, postion ->  onClick(data) }
    }

    fun showItem(data: TemplateData, postion: Int, view: View) {
        // Background-image tabs crop to fill the cell; every other tab fits the whole image inside
        // it.
        view.image.scaleType =
                if (fileType.materialType == ValueOf.ElementFileType.BACKGROUND_IMG.materialType){
                    ImageView.ScaleType.CENTER_CROP
                }else{
                    ImageView.ScaleType.FIT_CENTER
                }


        // Items without a thumbnailUrl skip image loading.
        data.thumbnailUrl?.let {
            context.loadImage(
                it,
                view.image,
                R.drawable.template_placeholder,
                R.drawable.template_placeholder,
                false
            )
        }

        //是否素材视频
        data.fileType?.let {
                // Only background videos show the type badge, and both background kinds get 5f
                // rounded corners; other types leave the badge and corners as they are.
                when (it) {
                    ValueOf.ElementFileType.BACKGROUND_VIDEO.type -> {
                        view.iv_material_type.setVisible(true)
                        view.round(5f)
                    }
                    ValueOf.ElementFileType.BACKGROUND_IMG.type -> {
                        view.iv_material_type.setVisible(false)
                        view.round(5f)
                    }
                    else -> {}
                }

            //动画name
            if (it == ValueOf.ElementFileType.PERSON_LOTTIE.type) {
                view.tv_name.setVisible(true)
                view.tv_name.text = data.title
            }

            // A payType above 0 marks a paid item; this is inside the fileType let block, so the
            // VIP badge is not updated when fileType is null.
            if (data.payType > 0) {
                view.iv_vip.setVisible(true)
            } else {
                view.iv_vip.setVisible(false)
            }
        }

        //是否收藏了的
        view.iv_material_collection.setVisible(data.isCollection())
    }

    // The local favorites flag is flipped only in the success callback, so a failed request leaves
    // the icon unchanged. A non-null value means collected.
    open fun onDoubleTap(data: TemplateData, postion: Int) {
        requestCollect(data) {
            data.favorites = if (data.isCollection()) null else Any()
            // Tells other collection lists to refresh, then redraws only this cell.
            RxBus.getDefault().post(CollectListRefreshEvent())

            adapter.notifyItemChanged(postion)
        }
    }

    // Items with an empty id only show a toast and send no request. Otherwise the event is logged
    // and the request gets the item's current collected state; the presenter owns its disposable.
    fun requestCollect(data: TemplateData, callbaclk: (() -> Unit)?) {
        if (data.id.isNullOrEmpty()) {
            ToastUtils.show(R.string.resources_do_not_exist)
        } else {
            collectionEvent(fileType.tabName, data.id)

            val disposable = collectionRequest(getMaterialType(data), data!!.id,
                data!!.isCollection(), {
                    callbaclk?.invoke()
                }, {
                    ToastUtils.show(R.string.collect_failure)
                })
            presenter.addDisposable(disposable)
        }
    }

    // Defaults to the tab's material type for every item; override this to choose per item.
    open fun getMaterialType(data: TemplateData): Int {
        return fileType.materialType
    }

    // Defaults to the tab's file type for every item; override this to choose per item.
    open fun getFileType(data: TemplateData): Int {
        return fileType.type
    }

    override fun loadElementFailure(throwable: Throwable) {
        // Always stops the load-more spinner. Only an ApiException with errorCode -1 counts as "no
        // data"; other errors leave the state layout as it is.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadmore()
        if (throwable is ApiException && throwable.errorCode == -1) {
            // A subclass can consume the empty case by returning true from handldEmptyData, which
            // stops the empty view from being shown.
            if (!handldEmptyData()) {
                view!!.findViewById<StateLayout>(R.id.state_layout).showEmptyView()
            }

        }

    }

    override fun loadElementDataCallback(newData: ArrayList<TemplateData>, isLoadMore: Boolean) {
        // Clears whatever loading or empty view the state layout was showing before the list is
        // shown.
        view!!.findViewById<StateLayout>(R.id.state_layout).removeAllViews()
        if (!isLoadMore) {
            mData.clear()
        } else {
            pageIndex++
            view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishLoadmore()
        }
        // Load-more is decided from the raw page size before any placeholders are added: 40 items
        // keeps it on, 25 turns it off.
        view!!.findViewById<SmartRefreshLayout>(R.id.refresh_layout).setEnableLoadmore(newData.size >= PAGE_COUNT)

        // Placeholders are added only when the list starts empty, as on a refresh, so they are
        // added to newData ahead of the fetched items.
        if (mData.isEmpty()) {
            insertPlaceholderData(newData)
        }

        // Null entries in the response are dropped.
        newData.filterNotNull().forEach {
            mData.add(it)
        }
        adapter.setData(mData)
        adapter.notifyDataSetChanged()
        // If nothing is left after merging, including any placeholders, the empty view is shown.
        if (mData.isEmpty()) {
            view!!.findViewById<StateLayout>(R.id.state_layout).showEmptyView()
        }
    }

    override fun getObservable(isLoadMore: Boolean): Observable<ArrayList<TemplateData>> {
        if (isFirst) {
            // Only the first request shows the full loading view.
            view!!.findViewById<StateLayout>(R.id.state_layout).showLoadingView()
            isFirst = false
        }
        // Starts from the base material parameters for this tab's material type, then adds the
        // paging fields.
        val hashMap = baseMaterialParamMap(fileType.materialType)
        builderPageParams(hashMap, isLoadMore)
        return RetrofitMgr.getJalvetecRetrofit()
            .create(JalveTecApi.ElementApi::class.java)
            .getElement(hashMap)
    }


    fun builderPageParams(params: HashMap<String, Any>, isLoadMore: Boolean) {
        params.put("sOfPage", PAGE_COUNT)
        // A load-more asks for the page after pageIndex, which advances only when that page
        // arrives, so a failed load-more asks again for the same page. A refresh resets it to 1.
        val pIndex = if (isLoadMore) {
            pageIndex + 1
        } else {
            pageIndex = 1
            1
        }
        params.put("pIndex", pIndex)

    }

    protected open fun getLayoutManager(): RecyclerView.LayoutManager {
        // Four columns, matching the divider calculation in getDividerWidth.
        return GridLayoutManager(context, 4)
    }

    open fun onClick(templateData: TemplateData) {
        // Paid items are routed through doActionWithVip, with loadFileWithCache passed as its
        // action; free items load straight away.
        if (templateData.payType > 0) {
            doActionWithVip(VIPMgr.FEATURE.FEATURE_MATERIAL, ValueOf.VipRequestCode.MATERIAL_LIST, childFragmentManager, "AbsListElement", "编辑器画布", true, true) {
                loadFileWithCache(templateData)
            }
        } else {
            //素材直接下载回来.
            loadFileWithCache(templateData)
        }
    }

    fun loadFileWithCache(data: TemplateData) {
        // An empty url shows a failure toast and starts no download.
        if (!FormatValidationTools.isEmpty(data!!.url)) {
            val observable = fetchMaterialFile(
                data!!.url
            )
            showLoadingDialog()
            // The download runs on the io scheduler and its result is handled on the main thread.
            // Success hides the dialog and builds the element from data.url, not from the
            // downloaded value; failure goes to onLoadFailure, which also hides the dialog.
            var disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoadingDialog()
                    handleElement(data)
                }, {
                    onLoadFailure(it)
                })
            presenter.addDisposable(disposable)
        } else {
            ToastUtils.show(R.string.material_add_failure)
        }
    }

    open fun handleElement(data: TemplateData) {
        // SpriteFactory picks a sprite kind from the url, and that sprite then builds the real
        // one. fileType must be non-null here, because the !! throws otherwise.
        var sprite: AbstractSprite = SpriteFactory.createSprite(data!!.url)
        val sprite1 = sprite.createSprite(
            data!!.url, data!!.fileType!!, data!!.id,
            fileType.materialType
        )

        iCreativeView?.let {
            // In replace mode the new sprite swaps out the current material; otherwise it is
            // added. Nothing happens when there is no creative view.
            if (it.isInReplace()) {
                it.changeMaterial(sprite1)
            } else {
                it.addMaterial(sprite1)
            }
        }
    }

    fun addBackground(data: TemplateData) {
        var url = data!!.url
        addBackground(url, data.id)
    }

    fun addBackground(url: String, resourceId: String) {
        // The type comes from the extension, ignoring case: "Clip.MP4" becomes a background video,
        // while any other url, including an empty one, becomes an image.
        val backgroundType = if (url.length > 0) {
            val suffix = url.toLowerCase()
            if (suffix.endsWith(".mp4"))
                ValueOf.ElementFileType.BACKGROUND_VIDEO.type
            else
                ValueOf.ElementFileType.BACKGROUND_IMG.type
        } else {
            ValueOf.ElementFileType.BACKGROUND_IMG.type
        }
        // Only the id, url and type are filled in; the other fields are null or 0.
        val background = Background(resourceId, url, null, null, null, 0, 0, backgroundType)
        // The undo entry is recorded before the background is set on the scene, so it keeps the
        // earlier one. The canvas is then updated and the undo button state is refreshed.
        addSettingBackgroundRevoke(background)
        // Writes to the scene held by SceneEntitySetMgr, which the canvas and the undo entry both
        // refer to.
        SceneEntitySetMgr.mScene.background = background

        iCreativeView?.setBackground(url)
        iCreativeView?.checkRevokeEnable()
    }


    private fun onLoadFailure(it: Throwable) {
        hideLoadingDialog()
        ToastUtils.show("Add element failed")
        // Logs the error message under this fragment's TAG.
        Logger.t(TAG)
            .e(it.localizedMessage)
    }

    // Copies the collected state onto the first item with the same id, refreshes the whole list
    // and stops; no match leaves the list unchanged.
    fun collectStateChange(data: TemplateData) {
        Logger.d("collectStateChange")
        for (tdata in mData) {
            if (tdata.id == data.id) {
                tdata.setCollection(data.isCollection())
                notifyDataChange()
                break
            }
        }
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)

        if (isVisibleToUser && isNeedRefreshData) {
            // The flag is cleared before the isTooFast(500) check, so a load skipped by that check
            // is not retried on a later visibility change.
            isNeedRefreshData = false
            if (toofastChecker.isTooFast(500)) {
                return
            }
            presenter.loadElement()
        }

    }

    open fun getEmptyResLayoutId(): Int {
        // Override this to return 0 to keep the StateLayout's default empty view.
        return R.layout.element_empty_layout
    }

    /**
     *
     * 重写这个方法并返回true 则表示消费了本次处理， 否则后续走数据返回显示ui逻辑
     */
    open fun handldEmptyData(): Boolean {
        // Returning false lets loadElementFailure show the empty view.
        return false
    }

    /**
     * 默认态用这个做数据 占位用
     */
    open fun insertPlaceholderData(newData: java.util.ArrayList<TemplateData>) {

    }
}
