/*
 * Shows the device's videos in a three-column grid and lets the user mark at most one of them. The
 * load presenter queries local media through LocalMediaLoader inside an Observable, takes the
 * items of the first folder and wraps them in a ResultData for the refresh base class to put into
 * the adapter. The adapter draws each item's cover, duration and check mark, and the check mark's
 * state comes from curPos. A tap changes curPos and redraws the grid, and curCheck reads the
 * chosen item by that index.
 */
package com.jalvetec.smartoon.ui.competition

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResDrawable
import com.jalvetec.framework.utils.function.select
import com.jalvetec.framework.utils.DataUtils
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.imgselector.entity.LocalMediaFolder
import com.jalvetec.imgselector.model.LocalMediaLoader
import com.jalvetec.imgselector.tools.DateUtils
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import io.reactivex.Observable

class CompetitionUploadFragment : AbsRefreshFragment<LocalMedia>() {

    /**
     * Index of the chosen item in the adapter data, or -1 when nothing is chosen; showItem, the
     * tap handler and curCheck all read it.
     */
    internal var curPos = -1
    private val mediaLoader by lazy {
        // Built on first use; if the fragment has no activity at that moment, a null resolver is
        // passed in.
        LocalMediaLoader(activity?.contentResolver, PictureMimeType.ofVideo(), false, 0, 0)

    }

    val curCheck: LocalMedia?
        get() = if (curPos < 0) null else rAdapter.data[curPos]

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        smartRefreshLayout.setEnableRefresh(false)
        // Spacing of 10dp, converted to pixels.
        recyclerView.addItemDecoration(DividerGrid(dip2px( 10f), true))
    }

    override fun getAdapter(): AcrobatAdapter<LocalMedia> = AcrobatAdapter{
        itemDSL {
            resId(R.layout.item_mgr_pic)
            showItem { d, pos, item ->
                val httpPath = d.path

                val cover = item.findViewById<ImageView>(R.id.item_mgr_cover)
                loadImage(httpPath, cover, placeholder = R.drawable.ic_placeholder, isCenterCrop = true)
                val time = item.findViewById<TextView>(R.id.item_mgr_time)
                time.text = DateUtils.timeParse(d.duration)
                val check = item.findViewById<ImageView>(R.id.item_mgr_check)
                // Because a tap redraws every item, the previously chosen item loses its check
                // here.
                check.isSelected = pos == curPos
            }
            onViewCreate { _, item, vh ->
                val res = getResDrawable(R.drawable.iv_tick_selected)!!
                val check = item.findViewById<ImageView>(R.id.item_mgr_check)
                select(check, ColorDrawable(0), res)

                // tapping the selected item again clears the selection
                item.click {
                    // Taps that come too close together are ignored.
                    if(!toofastChecker.isTooFast()) {
                        val pos = vh.getAdapterPosition()
                        // A negative position means the holder is not bound, and then curPos is
                        // kept; with curPos 2, a tap on 2 gives -1 and a tap on 5 gives 5.
                        curPos = if(pos >= 0){
                            if(pos == curPos) -1 else pos
                        }else curPos
                        rAdapter.notifyDataSetChanged()
                    }
                }

                item.findViewById<View>(R.id.item_mgr_time).setVisible(true)
                item.findViewById<View>(R.id.item_mgr_check).setVisible(true)
            }
        }

    }

    override fun getLayoutManager(): GridLayoutManager = GridLayoutManager(context, 3)

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<LocalMedia> =
            object : SimpleLoadPresenter<LocalMedia>(this) {
                override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<LocalMedia>>> {
                    // The media query runs only when the Observable is subscribed.
                    val call = Observable.fromCallable {
                        mediaLoader.loadAllMedia()
                        // Only the first folder's items are shown.
                        val folder: LocalMediaFolder = DataUtils.getItem(mediaLoader.imageFolders, 0)
                        val images = folder.images
                        val totalCount = mediaLoader.imageFolders.size
                        ResultData(200, "", ArrayList(images), totalCount)
                    }
                    return DataBuilder(call)
                }
            }

}
