/*
 * Shows a paged list of competition works, requested with the flag "own" set to 1, and lets each
 * card play its video, delete the work or share a link to collect votes. The adapter's
 * onViewCreate attaches click handlers once per view, and each handler looks up its item by
 * adapter position when clicked. showItem fills in text, images and visibility each time a view is
 * bound. onCreateLoadPresenter builds the paged request, and init changes the list's padding,
 * background and item spacing after the base setup runs.
 */
package com.jalvetec.smartoon.ui.competition.statusFragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.CompetitionData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getSafeNull
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.CircleImageView
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.ui.competition.MineCompetitionActivity
import com.jalvetec.smartoon.utils.gotoShareUrl
import com.jalvetec.smartoon.utils.openVideo

class CompetitionFragment : AbsRefreshFragment<CompetitionData>() {

    override fun getAdapter() = AcrobatAdapter<CompetitionData>{
        itemDSL {
            resId(R.layout.layout_compention_item)
            // These listeners outlive any single bind, so they read the current item through
            // viewHolder.adapterPosition instead of capturing data. A null from getSafeNull makes
            // the click do nothing.
            onViewCreate { parent, view, viewHolder ->
                view.round(5f)
                view.findViewById<Button>(R.id.btn_get_votes).setOnClickListener {
                    // When voting is closed, the user gets a toast with the vote start time and
                    // nothing is shared.
                    if (CompetitionMgr.canVote()){
                        rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.let {
                            getTheVotes(it.id, it.workThumbnailUrl.getRealUrl())
                        }
                    }else{
                        ToastUtils.show(getString(R.string.vote_not_start, CompetitionMgr.getVoteStartTime()))
                    }
                }
                view.findViewById<ImageView>(R.id.item_mine_competition_play).click {
                    rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.let {
                        openVideo(activity, it.workUrl)
                    }
                }
                view.findViewById<ImageView>(R.id.iv_delete).click {

                    // The host activity must be a MineCompetitionActivity, which performs the
                    // deletion; under any other host this cast throws.
                    rAdapter.data.getSafeNull(viewHolder.adapterPosition)?.let {
                        (activity as MineCompetitionActivity).deleteMineWork(it.id)
                    }
                }

                view.findViewById<FrameLayout>(R.id.item_mine_competition_layout).round(2f)
                view.findViewById<TextView>(R.id.tv_competition_status).round(2f, parseColor("#99000000"))
            }

            showItem { d, i, view ->
                d.userInfo?.let { userInfo ->
                    view.findViewById<TextView>(R.id.tv_user_nickname).text = userInfo.nickname ?: ""
                    this@CompetitionFragment.loadImage(userInfo.headImgUrl, view.findViewById<CircleImageView>(R.id.iv_user_face),
                            error = R.drawable.def_user_icon)
                }
                this@CompetitionFragment.loadImage(d.workThumbnailUrl, view.findViewById<ImageView>(R.id.item_mine_competition_cover))

                // The number and title are joined by three spaces, so number 7 with title "Sky"
                // gives "7   Sky".
                val str = String.format("%d   %s", d.number, d.title)
                view.findViewById<TextView>(R.id.tv_user_info).text = str

                view.findViewById<TextView>(R.id.tv_number_of_votes).text = getString(R.string.competition_votes, d.votes)

                view.findViewById<TextView>(R.id.tv_competition_status).text = getCompetitionStatus(d).getS()

                // Only works that are not in competition can be deleted. INVISIBLE rather than
                // GONE keeps the icon's space in the layout.
                view.findViewById<ImageView>(R.id.iv_delete).visibility = if (!d.isCompetition){
                    View.VISIBLE
                }else{
                    View.INVISIBLE
                }
                // The button appears only when voting is open and the work is in competition. It
                // is checked again on every bind, so it reflects canVote at bind time.
                view.findViewById<Button>(R.id.btn_get_votes).setVisible(CompetitionMgr.canVote()&&d.isCompetition)
            }
        }
    }

    /**
     * The checks run in order, so isCompetition wins over isRefuse. A work with both flags true
     * shows as in working, and one with neither shows as in review.
     */
    fun getCompetitionStatus(data: CompetitionData)= if (data.isCompetition){
        R.string.competition_in_working
    }else if (data.isRefuse){
        R.string.competition_in_refuse
    }else{
        R.string.competition_in_review
    }
    
    fun getTheVotes(id: String, cover: String) {
        // The id is appended directly to the canvass URL with no separator added.
        val shareUrl = CompetitionMgr.getCanvassUrl() + id
        val title = getString(R.string.get_vote_title, AccountMgr.getAccountInfo()?.nickname)
        val desc = getString(R.string.get_vote_desc)
        // activity!! throws if the fragment is no longer attached when the share starts.
        gotoShareUrl(activity!!, shareUrl, title, desc, cover)
    }


    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Only the top padding is replaced, with 20dp; the other three sides keep their current
        // values.
        recyclerView.setPadding(recyclerView.paddingLeft, dip2px(20f), recyclerView.paddingRight,
                recyclerView.paddingBottom)
        recyclerView.clipChild(false)
        smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
        recyclerView.addItemDecoration(ListItemDecoration(dip2px(12f)))
    }

    override fun getLayoutManager() = LinearLayoutManager(context)

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?) = let {
        // The id is read once, when the presenter is created, and every page request reuses it.
        val competitionId = arguments?.getString(MineCompetitionActivity.KEY_ID)
        object : SimpleLoadPresenter<CompetitionData>(this@CompetitionFragment) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<CompetitionData>>> {
                // The page size is numDataOfPage, and the page index depends on whether this call
                // loads more or starts again.
                val params = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                // The id passed in the fragment arguments wins; without it the list falls back to
                // CompetitionMgr.getCompetitionId().
                params["activityId"] = competitionId ?: CompetitionMgr.getCompetitionId()
                params["own"] = 1
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java)
                        .getCompetitionWorks(params).setCheckEmpty(true)
            }
        }
    }

}
