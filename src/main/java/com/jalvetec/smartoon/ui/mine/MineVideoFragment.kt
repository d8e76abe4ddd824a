/*
 * Shows the list returned by the mine-video request in a two-column grid, mixing competition-entry
 * rows with video rows that can be played, shared, deleted or saved to the gallery. A
 * SimpleLoadPresenter fetches pages with fixed type and fileType parameters, and the
 * AcrobatAdapter picks a row layout from each item's mIsCompetition flag. The fragment also uses
 * RxBus in two directions. It posts MineShowShareBtn to show or hide a share button after a page
 * loads, after a load fails and when the tab becomes visible. It also listens for VideoDownload
 * events to save a matching video. The static sIsVideoUpdate flag forces one reload the next time
 * the presenter checks whether data is needed.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.data.rxevent.MineShowShareBtn
import com.jalvetec.business.data.rxevent.VideoDownload
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.base.load.downLoadFile
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.competition.CompetitionHomeActivity
import com.jalvetec.smartoon.ui.creative.util.getGalleryPath
import com.jalvetec.smartoon.utils.gotoShareIndividuationVideo
import com.jalvetec.smartoon.utils.openVideo
import com.jalvetec.smartoon.utils.shareTitle
import com.orhanobut.logger.Logger
import java.util.ArrayList

class MineVideoFragment : AbsMineTabFragment<VideoData>() {

    companion object {
        /**
         * This flag is shared by every instance and starts true. The next isNeedLoadPageData call
         * clears it and reports that a load is needed, so setting it from anywhere makes the list
         * reload exactly once.
         */
        var sIsVideoUpdate = true
    }

    /**
     * The base class renders the page first and then the share button is shown. This runs for
     * every page delivered here, load-more pages included.
     */
    override fun showPage(resultData: ResultData<ArrayList<VideoData>>) {
        super.showPage(resultData)
        postVideoShareBtn(true)
    }

    private fun postVideoShareBtn(isShow: Boolean) {
        RxBus.getDefault().post(MineShowShareBtn(isShow, "分享我的作品"))
    }

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        fragmentConfig.applyRxBus = true
    }

    private val spanCount = 2
    private val mSpacing = 10f.dip2px()
    override fun getLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(context, spanCount)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (isVisibleToUser) {
            // Share button only when items are shown and no state page covers them
            postVideoShareBtn(recyclerView.childCount != 0 && stateLayout?.visibility != View.VISIBLE)
        }
    }


    /**
     * The anonymous presenter customises four points of the load cycle: whether to load, where the
     * data comes from, processing before display (unchanged) and failure handling.
     */
    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<VideoData> {
        return object : SimpleLoadPresenter<VideoData>(this) {
            override fun isNeedLoadPageData(): Boolean {
                // The flag is cleared before returning true, so only the first check after it is
                // set bypasses the base decision. Later checks fall through to super until
                // something sets the flag again.
                return if (sIsVideoUpdate) {
                    sIsVideoUpdate = false
                    true
                } else {
                    super.isNeedLoadPageData()
                }
            }

            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<VideoData>>> {
                // Paging parameters come from the page size and the index for either a fresh load
                // or the next page. The fixed type 0 and fileType 27 are then added to every
                // request.
                val param = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                param["type"] = 0
                param["fileType"] = 27
                return RetrofitMgr.getCommonRetrofit().create(JalveTecApi.MineApi::class.java).getMineVideo(param).setCheckEmpty(true)
            }

            override fun handleDataBeforeShow(pageData: ResultData<ArrayList<VideoData>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {
                super.handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
            }

            /**
             * After a failed load the share button is hidden, matching showPage, which shows it
             * after a successful one.
             */
            override fun processLoadFailed(e: Throwable) {
                super.processLoadFailed(e)
                postVideoShareBtn(false)
            }
        }
    }

    override fun getAdapter(): AcrobatAdapter<VideoData> {
        // Two row types are declared, and isMeetData decides which one an item uses. An item with
        // mIsCompetition true gets the competition row and any other gets the video row, so each
        // item matches exactly one type.
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_mine_competition)
                onViewCreate { _, itemView, _ ->
                    val tvItemCompetition: TextView = itemView.findViewById(R.id.tv_item_competition)
                    // Styling is applied once per created view rather than on each bind.
                    tvItemCompetition.roundHeight(R.color.colorPrimary.getResColor())
                }
                isMeetData { t, _ ->
                    t.mIsCompetition
                }
                // A click on any competition row opens the same screen whatever the row's data.
                onClick { _, _ ->
                    startActivity(Intent(activity, CompetitionHomeActivity::class.java))
                }
            }

            itemDSL {
                resId(R.layout.item_mine_video)
                // The cover image is loaded through LhCoverTransformation, and the title is set on
                // every bind.
                showItem { data: VideoData, i: Int, rootView: View ->
                    loadImage(data.thumbnailUrl, rootView.findViewById<ImageView>(R.id.item_video_cover)) {
                        it.transform(LhCoverTransformation())
                    }
                    rootView.findViewById<TextView>(R.id.item_video_title).text = data.title
                }
                isMeetData { t, _ ->
                    !t.mIsCompetition
                }
                // Click listeners are attached once per view holder. Each one reads
                // holder.adapterPosition at click time, so a recycled holder acts on the item it
                // currently shows rather than the one it was created for.
                onViewCreate { _, itemView, holder ->
                    itemView.findViewById<ImageView>(R.id.item_video_cover).click {
                        openVideo(activity,
                                rAdapter.data.getSafe(holder.adapterPosition).url,
                                rAdapter.data.getSafe(holder.adapterPosition).title,
                                rAdapter.data.getSafe(holder.adapterPosition).thumbnailUrl,
                                AccountMgr.getUserInfo()
                        )
                    }
                    // The item's id, title, real thumbnail URL, video URL and direction are
                    // passed, along with this fragment's pageName.
                    itemView.findViewById<ImageView>(R.id.item_video_share).click {
                        val videoData = rAdapter.data.getSafe(holder.adapterPosition)
                        gotoShareIndividuationVideo(activity, videoData.id, shareTitle(videoData.title), videoData.thumbnailUrl.getRealUrl(),
                                getS(R.string.person_works_share), false, pageName, false, videoData.url, videoData.direction, true)
                    }
                    // Deletion logs an event, looks up the clicked item and asks for confirmation.
                    // Only the dialog's second callback sends the delete request; the first one
                    // does nothing. Items with a null id never open the dialog.
                    itemView.findViewById<ImageView>(R.id.item_video_del).click {
                        eventU("mine_click_delete_my_video")
                        val data = rAdapter.data.getSafe(holder.adapterPosition)
                        data?.id?.let { id ->
                            getDialogInstance(getS(R.string.cancel), getS(R.string.sure), getS(R.string.del_video),
                                    true).callback({}, {
                                val scheduler = RetrofitMgr.getCommonRetrofit()
                                        .create(JalveTecApi.MineApi::class.java)
                                        .deleteVideo(id)
                                        .buildScheduler()
                                // The callback passed here is the success handler of the delete
                                // request.
                                val disposable = scheduler.callBack({
                                    Logger.t(TAG).d("index of data : ${rAdapter.data.indexOfSafe(data)}")
                                    Logger.t(TAG).d("pos : ${holder.adapterPosition}")
                                    // The row is looked up again by its data when the delete
                                    // succeeds, not when it was clicked, so earlier removals or
                                    // inserts that moved this item are taken into account.
                                    val index = rAdapter.data.indexOf(data)
                                    // indexOf returns -1 when the item is no longer in the list,
                                    // for example after a refresh replaced the data, and then
                                    // nothing is removed.
                                    if (index >= 0) {
                                        // The presenter's data and the adapter are updated at the
                                        // same index, which keeps the two lists aligned.
                                        mPresenter.removeDataAt(index)
                                        rAdapter.notifyItemRemove(index)
                                    }
                                })
                                // The request's disposable is handed to the presenter so it is
                                // held together with the presenter's other subscriptions.
                                mPresenter.addDisposable(disposable)
                            }).show(childFragmentManager, "deleteVideo")
                        }
                    }
                }
            }
        }
    }

    /**
     * Events are handled on the main thread. The first item whose id equals the event id is
     * chosen; with no match or an empty list nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleVideoDownload(videoDownload: VideoDownload) {
        val list = rAdapter.data
        if (list.isValid()) {
            val data = list.find {
                it.id == videoDownload.id
            }
            data?.id?.let { id ->
                val galleryPath = getGalleryPath(data.title, id)
                Log.d(TAG, "gallery path $galleryPath")
                // Any file already at the gallery path is deleted before downloading, so the save
                // writes a fresh copy instead of keeping the old one.
                if (galleryPath.isExistFile()) {
                    FileTools.delete(galleryPath)
                }
                // On success the gallery is notified only if the fragment still has an activity.
                // Either result shows a toast.
                downLoadFile(data.url.getRealUrl(), galleryPath, success = {
                    toastS(R.string.mine_video_has_local_video)
                    activity?.apply { notifyGallery(galleryPath) }
                }, failed = {
                    toastS(R.string.mine_video_save_failed)
                })
            }
        }
    }

    /**
     * This name is also passed as pageName to the share call above.
     */
    override fun getPageName(): String? {
        return "我的视频页"
    }
}
