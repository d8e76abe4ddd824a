/*
 * Shows the signed-in user's videos in a three-column grid, with a fixed "add" tile at position 0
 * and single selection among the other tiles. init sends a signed-out user to login, and
 * onActivityResult then either leaves the screen or forces a load. The presenter fetches pages,
 * clears the selection on each fresh first page and puts an empty VideoData in front to back the
 * add tile. curPos is shared by the click handler, showItem and getCurCheck, and each change to it
 * is passed to the callback from bindChooseStatus.
 */
package com.jalvetec.smartoon.ui.competition

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.closeDefAnim
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResDrawable
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.selected
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.mine.MineVideoFragment
import com.jalvetec.smartoon.utils.gotoMainActivityTabNoNewTask
import java.util.ArrayList

class CompetitionHomeFragment : AbsRefreshFragment<VideoData>() {

    /**
     * Tags the login request so onActivityResult can tell its result apart from other results.
     */
    val REQUEST_CODE = 309

    /**
     * Receives curPos after each selection change, with -1 meaning nothing is chosen; while it is
     * null, changes are not reported anywhere.
     */
    private var choose: ((Int) -> Unit)? = null
    /**
     * Adapter position of the chosen tile, or -1 for none; because position 0 is the add tile, a
     * real choice is always 1 or more.
     */
    var curPos: Int = -1
        private set

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        mRootView.setBackgroundColor(parseColor("#faf9ff"))
        recyclerView.setPadding(recyclerView.paddingLeft, dip2px(10f),
                recyclerView.paddingRight, recyclerView.paddingBottom)
        recyclerView.closeDefAnim()
        recyclerView.addItemDecoration(DividerGrid(dip2px(10f), true))
        // Loading after a successful login is started from onActivityResult with a forced reload.
        if (!AccountUtils.hasLogined()) {
            ToastUtils.show(R.string.please_login)
            startActivityForResult(Intent(context, LoginActivity::class.java), REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            // The login screen may close without signing in, so the login state is checked again
            // and the user is sent back if it is still missing.
            if (!AccountUtils.hasLogined()) {
                ToastUtils.show(R.string.need_login)
                activity?.onBackPressed()
            } else mPresenter.doLoadData(true)
        }
    }

    fun bindChooseStatus(choose: (Int) -> Unit) {
        this.choose = choose
    }

    fun getCurCheck(): VideoData? {
        // curPos indexes rAdapter.data directly, which works because the placeholder at index 0
        // keeps list and adapter positions aligned.
        return if (curPos < 0) null else rAdapter.data[curPos]
    }

    override fun getAdapter(): AcrobatAdapter<VideoData> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_competition_add)
                onViewCreate { _, view, _ ->
                    view.round(6f)
                    view.elevation = dip2px(3f).toFloat()
                }
                // Matches the placeholder inserted at index 0, so this layout appears once, at the
                // head of the grid.
                isMeetData { data, position -> position == 0 }
                // The add tile opens the template tab with its guide shown and closes the host
                // activity instead of changing the selection.
                onClick { d, p ->
                    gotoMainActivityTabNoNewTask(context, ValueOf.Main.TAB_INDEX_TEMPLATE, ValueOf.CloseFlag.GO_TEMPLATE_SHOW_GUIDE)
                    activity?.finish()
                }
            }
            itemDSL {
                resId(R.layout.item_competition_home)
                onViewCreate { _, view, holder ->
                    view.round(6f)
                    val check = view.findViewById<ImageView>(R.id.item_competition_home_check)
                    check.selected(ColorDrawable(Color.TRANSPARENT), getResDrawable(R.drawable.iv_tick_selected)!!)
                    view.elevation = dip2px(3f).toFloat()
                    view.click {
                        // Rapid repeated taps are dropped so one touch cannot toggle the selection
                        // twice.
                        if (toofastChecker.isTooFast()) return@click
                        val checkView = view.findViewById<ImageView>(R.id.item_competition_home_check)
                        // This flip is only immediate feedback; the refresh below redraws every
                        // tile's check from curPos.
                        checkView.isSelected = !view.findViewById<ImageView>(R.id.item_competition_home_check).isSelected
                        // adapterPosition is -1 while the holder has no valid position, and such
                        // taps leave curPos unchanged.
                        val position = holder.adapterPosition
                        if (position >= 0) {
                            // Tapping the chosen tile clears it, and tapping another tile moves
                            // the choice: with curPos 3, tapping 3 gives -1 and tapping 5 gives 5.
                            curPos = if (position == curPos) -1
                            else position
                        }
                        // A full refresh is needed so the previously chosen tile also loses its
                        // check mark and shadow.
                        rAdapter.notifyDataSetChanged()
                        choose?.invoke(curPos)
                    }
                }
                showItem { d, p, view ->
                    loadImage(d.thumbnailUrl, view.findViewById<ImageView>(R.id.item_competition_home_cover)) {
                        transform(LhCoverTransformation())
                    }
                    val title = view.findViewById<TextView>(R.id.item_competition_home_title)
                    title.text = d.title
                    val check = view.findViewById<ImageView>(R.id.item_competition_home_check)
                    // Check and shadow come from curPos, so recycled views never show a stale
                    // selection.
                    check.isSelected = p == curPos
                    view.findViewById<View>(R.id.item_competition_home_shadow).setVisible(view.findViewById<ImageView>(R.id.item_competition_home_check).isSelected)
                }
                // Covers every tile after the add tile.
                isMeetData { d, p -> p != 0 }
            }
        }
    }

    override fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 3)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<VideoData> {
        return object : SimpleLoadPresenter<VideoData>(this) {
            override fun isNeedLoadPageData(): Boolean {
                // The flag is reset once it is read, so a video update forces a single reload
                // rather than one on every check.
                if (MineVideoFragment.sIsVideoUpdate) {
                    MineVideoFragment.sIsVideoUpdate = false
                    return true
                }
                return super.isNeedLoadPageData()
            }

            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<VideoData>>> {
                // The paging parameters come from the presenter; type and fileType are fixed
                // filters added to each request.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["type"] = 0
                map["fileType"] = 27
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
                        .getMineVideo(map).setCheckEmpty(true)
            }

            override fun handleDataBeforeShow(pageData: ResultData<ArrayList<VideoData>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {
                super.handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
                // Only a fresh first page gets the placeholder, so appended pages never add a
                // second add tile.
                if (!isLoadMore) {
                    // A new first page can reorder or shrink the list, so any earlier choice is cleared
                    if (curPos != -1) {
                        curPos = -1
                        choose?.invoke(curPos)
                    }
                    // Placeholder entry shown as the leading "add" item
                    pageData.data.add(0, VideoData())
                }
            }
        }
    }
}
