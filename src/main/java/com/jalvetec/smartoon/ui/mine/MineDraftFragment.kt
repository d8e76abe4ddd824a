/*
 * Shows the user's drafts tab as one list that merges drafts fetched page by page from the server
 * with drafts stored in the local DAO, and lets each row be opened, uploaded or deleted. A
 * presenter built in onCreateLoadPresenter loads server pages and prepends local rows to the first
 * page. The companion flag isDraftUpdate decides whether that load runs. Opening a draft either
 * parses a local JSON file or downloads and prepares a server template, then hands it to
 * SceneEntitySetMgr before starting the creative screen. The isOpeningDraft flag blocks a second
 * open until hideOpenDraftLoading clears it.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.business.data.dao.DraftEntityDao
import com.jalvetec.business.data.rxevent.MineShowShareBtn
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.TemplateTools
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.dialog.FullScreenLoadingDialog
import com.jalvetec.laihuabase.widget.dialog.getDescDialogInstance
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.startCreativeActivity
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.item_draft.view.*
import java.util.UUID

class MineDraftFragment: AbsMineTabFragment<DraftEntity>() {
    companion object {
        /**
         * Lives in the companion, so it is shared by all instances. isNeedLoadPageData returns it
         * and then resets it to false, so setting it to true makes only the next load check pass.
         */
        var isDraftUpdate = true
    }
    override fun getAdapter(): AcrobatAdapter<DraftEntity> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_draft)
                showItem { d, i, item ->
                    //封面
                    val cover = item.item_draft_cover
                    // Loads the row thumbnail through loadImage, applying the options in the block
                    // below.
                    loadImage(this@MineDraftFragment, d.thumbnailUrl, cover){
                        //本地草稿的缩略图不缓存
                        if(d.templateJsonPath != null) {
                            skipMemoryCache(true)
                            diskCacheStrategy(DiskCacheStrategy.NONE)
                        }
                        transform(LhCoverTransformation())
                    }
                    //标题
                    item.item_draft_title.text = d.title
                    //上传
                    item.item_draft_upload.setVisible(!d.templateJsonPath.isNullOrBlank())
                    // Only drafts with a non-blank templateJsonPath get an upload listener; rows
                    // without a path (server drafts) show no upload button.
                    if(!d.templateJsonPath.isNullOrBlank()) {
                        item.item_draft_upload.click {
                            eventU("mine_click_uploading_draft")
                            uploadDraft(d, i)
                        }
                    }
                    //删除草稿
                    item.item_draft_del.click {
                        eventU("mine_click_delete_draft")
                        showDel(d, i)
                    }
                    //打开草稿
                    item.item_draft_cover.click {
                        // Remembered so that the fix dialog's confirm button can retry this same
                        // draft.
                        mRetryDraftEntity = d
                        itemClick(d, i)
                    }
                }
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        isDraftUpdate = true
    }

    /**
     * pos is not read here. isRemoveDeofrm reaches prepareTemplate only on the server branch;
     * showFixDialog calls this with true.
     */
    private fun itemClick(d: DraftEntity, pos: Int, isRemoveDeofrm: Boolean = false) {
        val filePath = d.templateJsonPath
        Logger.d("filePath = $filePath")
        eventU("mine_click_draft")
        // Taps that isTooFast reports as coming within 500 of the previous one are dropped before
        // any state changes.
        if(toofastChecker.isTooFast(500)) {
            return
        }
        // Only one draft opens at a time; the flag is cleared in hideOpenDraftLoading.
        if(isOpeningDraft) {
            return
        }
        isOpeningDraft = true
        showLoadingDialog()
        if(d.templateJsonPath.isNullOrBlank()){
            //无templateJsonPath，是之前上传的草稿，需要从服务端获取
            val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.MineApi::class.java)
                .getDraft(d.id)
                .setCheckEmpty(true)
                .buildScheduler()
                .callBack({ r ->
                    Observable.fromCallable {
                        var result: Boolean
                        // The draft body in r.data.data is the template JSON.
                        val templateModel = parseJsonTemplateModel(r.data.data)
                        result = if(templateModel != null) {
                            // If the model was stored at a different resolution than the one
                            // returned for its optimized setting, it is converted. For example, a
                            // model at 1080x1920 whose target is 720x1280 is rescaled to 720x1280.
                            val resolution = SceneEntitySetMgr.getResolution(templateModel.optimized)
                            if(resolution.width != templateModel.resolution.width 
                                || resolution.height != templateModel.resolution.height) {
                                templateModel.conversionModel(resolution.width, resolution.height)
                            }
                            // Referenced files are downloaded first; prepareTemplate's Boolean
                            // then decides whether the model is kept.
                            TemplateTools.downloadFiles(templateModel)
                            templateModel.prepareTemplate(isRemoveDeofrm)
                        }else {
                            // A model that fails to parse counts as true here, but null is still
                            // returned below.
                            true
                        }
                        Logger.t(TAG).d("处理模板结果 ？ %s", result)
                        // In RxJava 2, a null from fromCallable is signalled as a
                        // NullPointerException, so failed preparation or parsing lands in the
                        // error branch that offers the fix dialog.
                        return@fromCallable if (!result) {
                            null
                        }else {
                            templateModel
                        }
                    }.schedule()
                        .subscribe( { t ->
                            //用新的id复制一份模板出来
                            val newTemplateId = UUID.randomUUID().toString()
                            // The prepared model is copied under a fresh random UUID before it is
                            // set. The third argument is always true on this path.
                            val newTemplate = t!!.copy(newTemplateId)
                            SceneEntitySetMgr
                                .setTemplateData(newTemplate, r.data.style,true)
                            hideOpenDraftLoading()
                            startCreativeActivity(context!!)
                        }, {
                            it.printStackTrace()
                            hideOpenDraftLoading()
                            toastS(R.string.template_parse_failed)
                            // The fix dialog's confirm retries mRetryDraftEntity with
                            // isRemoveDeofrm set to true.
                            showFixDialog()
                        })
                })
            mPresenter.addDisposable(disposable)
        }else {
            val disposable = Observable
                .just(filePath)
                .flatMap {
                    // Reads and parses the file on the io scheduler. The Boolean from
                    // prepareTemplate is ignored on this path.
                    val templateModel = parseJsonTemplateModel(FileTools.getStringFromFile(it))
                    if(templateModel != null) {
                        templateModel.prepareTemplate()
                    }
                    Observable.just(templateModel)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t ->
                    hideOpenDraftLoading()
                    SceneEntitySetMgr
                        .setTemplateData(t!!, d.styleId, d.isFromTemplate)
                    startCreativeActivity(context!!)
                },{
                    hideOpenDraftLoading()
                    it.printStackTrace()
                    toastS(R.string.template_parse_failed)
                })
            mPresenter.addDisposable(disposable)
        }
    }

    private var isOpeningDraft = false

    /**
     * Assigned on each cover tap; the dialog checks isInitialized before using it.
     */
    lateinit var mRetryDraftEntity: DraftEntity
    fun showFixDialog() {
        fragmentManager?.apply {
            getDescDialogInstance(
                getS(R.string.cancel),
                getS(R.string.confirm),
                getS(R.string.deform_draft_desc),
                getS(R.string.deform_draft_title))
                .callback ({

                }, {
                    // Position 0 is passed because itemClick does not use it.
                    if(this@MineDraftFragment::mRetryDraftEntity.isInitialized) {
                        itemClick(mRetryDraftEntity, 0, true)
                    }
                },{

                })
                .show(this, "deform")
        }
    }

    /**
     * Hides the loading dialog and releases the isOpeningDraft guard so another draft can be
     * opened.
     */
    fun hideOpenDraftLoading() {
        hideLoadingDialog()
        isOpeningDraft = false
    }

    /**删除提示*/
    private fun showDel(d: DraftEntity, pos: Int) {
        // A null templateJsonPath means a server draft: the row is removed only inside the
        // deleteDraft success callback. Otherwise the local DAO row is deleted and the item is
        // removed at once.
        getDialogInstance(getS(R.string.cancel), getS(R.string.sure),getS(R.string.del_draft), true)
            .callback({}, {
                if (d.templateJsonPath == null){
                    val disposable = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.MineApi::class.java)
                        .deleteDraft(d.id.toString())
                        .buildScheduler()
                        .callBack({
                            removeItem(d)
                        })
                    mPresenter.addDisposable(disposable)
                }else {
                    DaoManager.getInstance().session.draftEntityDao.delete(d)
                    removeItem(d)
                }
            })
            .show(childFragmentManager, "deleteDraft")
    }

    private fun removeItem(d: DraftEntity) {
        // The position is looked up by entity, not taken from the bound index. It drives both the
        // data removal and the adapter notification, with the data removed first.
        val position = rAdapter.data.indexOfSafe(d)
        mPresenter.removeDataAt(position)
        rAdapter.notifyItemRemove(position)
    }

    private fun uploadDraft(d: DraftEntity, pos: Int) {
        // Each upload gets its own dialog, which is shown only when the start callback fires.
        val mFragment = FullScreenLoadingDialog()
        mFragment.progressWidthRatio = 0.79466666f
        mFragment.setCanBack(true)
        // The four callbacks handle, in order: start, progress, success and failure.
        UploadDraftMgr.instance.bindEvent(
            {
                mFragment.show(childFragmentManager, mFragment.javaClass.simpleName)

            },
            { p, _ ->
                Logger.t(TAG).d("uploadDraft progress: $p")
                updateProgress(mFragment, p)
            },
            {
                updateProgress(mFragment, 100)
                dismissFullScreenDialog(mFragment)
                // After a successful upload the local row is deleted and the first page is
                // force-reloaded, so localList no longer returns it.
                DaoManager.getInstance().session.draftEntityDao.delete(d)
                mPresenter.loadData(true)
            },
            {
                dismissFullScreenDialog(mFragment)
                toastS(R.string.draft_upload_failed)
                Logger.t(TAG).d("failed: ${it.message}")
            })
            .uploadDraft(d)
    }

    fun dismissFullScreenDialog(fullScreenLoadingDialog: FullScreenLoadingDialog) {
        // dismissAllowingStateLoss avoids the state-loss exception when dismissal happens after
        // the host has saved its state.
        if(fullScreenLoadingDialog.isVisible) {
            fullScreenLoadingDialog.dismissAllowingStateLoss()
        }
    }

    fun updateProgress(fullScreenLoadingDialog: FullScreenLoadingDialog, progress: Int) {
        if(fullScreenLoadingDialog.isVisible) {
            // Updates are dropped while the dialog is hidden; a progress of 42 shows the bar at 42
            // and the text "42%".
            fullScreenLoadingDialog.setProgress(progress, true)
            fullScreenLoadingDialog.setText("$progress%")
        }
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<DraftEntity> {
        return object: SimpleLoadPresenter<DraftEntity>(this) {

            override fun isNeedLoadPageData(): Boolean {
                // The first check after init returns true and the next one false, until something
                // sets the flag again.
                return isDraftUpdate.also {
                    isDraftUpdate = false
                }
            }

            override fun getApiDataSrc(forceUpdate: Boolean, loadMore: Boolean): DataBuilder<ResultData<ArrayList<DraftEntity>>> {
                return RetrofitMgr.getCommonRetrofit().create(JalveTecApi.MineApi::class.java)
                    .getMineDraft(baseLoadParam(numDataOfPage, getPageIndex(loadMore)))
            }

            override fun handleDataBeforeShow(pageData: ResultData<ArrayList<DraftEntity>>, forceUpdate: Boolean, loadMore: Boolean) {
                super.handleDataBeforeShow(pageData, forceUpdate, loadMore)
                // Local drafts are prepended to the first page only, not to load-more pages, so the
                // list starts with the newest local drafts (ordered by date, descending) ahead of
                // the server rows.
                if(!loadMore) {
                    pageData.data.addAll(0, localList())
                    // The empty view appears only when both the server's first page and the local
                    // list are empty.
                    if(pageData.data.isEmpty()) {
                        loadView?.showEmpty()
                    }
                }
            }

            override fun processLoadFailed(e: Throwable) {
                // If the server load fails but local drafts exist, they are shown as a successful
                // page whose count is the local size. Only when there are no local drafts does the
                // normal failure handling run.
                val localData = localList()
                if(localData.isEmpty()) {
                    super.processLoadFailed(e)
                }else {
                    loadView?.showPage(ResultData(200, "", localData as ArrayList<DraftEntity>, localData.size))
                }
            }
        }
    }

    private fun localList(): List<DraftEntity> {
        // The session is cleared before querying, so rows read here are not served from the
        // session's cache. Results come newest first by Date.
        DaoManager.getInstance().clearSession()
        return DaoManager.getInstance().session.draftEntityDao
            .queryBuilder()
            .orderDesc(DraftEntityDao.Properties.Date)
            .list()
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if(isVisibleToUser) {
            // Each time this tab becomes visible, it posts MineShowShareBtn(false, "") on the
            // RxBus.
            RxBus.getDefault().post(MineShowShareBtn(false,""))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls clear on the shared UploadDraftMgr instance, whose bound callbacks refer to this
        // fragment's dialogs and DAO row.
        UploadDraftMgr.instance.clear()
    }

    override fun getPageName(): String? {
        return "我的草稿页"
    }

}
