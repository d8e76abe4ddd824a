/*
 * Shows the signed-in user's own works as a list so that each one can be shared or opened. The
 * activity only sets its layout and title. The nested fragment loads pages of videos through the
 * mine API and shows each one with a horizontal or vertical row layout, chosen by the video's
 * direction. A tap on a row's thumbnail opens the details activity. A tap on its share icon starts
 * the share flow. Each bind writes the row's VideoData into view tags, and the click listeners
 * read the item back from those tags.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.Orientation
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.gotoShareIndividuationVideo
import com.jalvetec.smartoon.utils.shareTitle

/**
 * Host screen. Its code only picks the layout, sets the title text and turns on steep in the
 * activity config before the base class uses it.
 */
class ShareMineWorkActivity :BaseActivity<BasePresenter>() {


    override fun init(savedInstanceState: Bundle?) {
        val title = findViewById<TextView>(R.id.title_bar_title_tv)
        title.text = getS(R.string.privilege_share_works)
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.steep = true
    }

    override fun getResId(): Int = R.layout.activity_share_mine_work

    /**
     * Paged, refreshable list of the user's videos. The base class supplies recyclerView and
     * smartRefreshLayout, and this class configures them in init.
     */
    class ShareWorkFragment : AbsRefreshFragment<VideoData>() {


        override fun init(savedInstanceState: Bundle?) {
            super.init(savedInstanceState)
            // Replaces only the top padding with 20dp and keeps the other three sides, so the
            // first row starts below the list's top edge.
            recyclerView.setPadding(recyclerView.paddingLeft,dip2px(20f),recyclerView.paddingRight,recyclerView.paddingBottom)
            recyclerView.clipChild(false)
            smartRefreshLayout.setBackgroundColor(parseColor("#faf9ff"))
            // Adds 10dp of spacing between rows through the shared item decoration.
            recyclerView.addItemDecoration(ListItemDecoration(dip2px(10f)))
        }

        /**
         * Builds the share request from the video's id, its title passed through shareTitle, and
         * its thumbnail. The thumbnail is chosen by getThumbnialUrl and then resolved with
         * getRealUrl. isShowIndividuation is true, which asks for the individuation share screen.
         */
        fun goShare(d: VideoData) {
            gotoShareIndividuationVideo(context as Activity, d.id, shareTitle(d.title),
                    getRealUrl(getThumbnialUrl(d)), getS(R.string.person_works_share),
                    false, url = d.url,direction = d.direction,isShowIndividuation = true)
        }

        /**
         * Prefers screen. It falls back to thumbnailUrl only when FormatValidationTools counts
         * screen as empty, so a video with no screen value shows thumbnailUrl instead.
         */
        fun getThumbnialUrl(d: VideoData): String? {
            return if (FormatValidationTools.isEmpty(d.screen)) {
                d.thumbnailUrl
            } else {
                d.screen
            }
        }

        /**
         * Declares two row types. For each item, isMeetData compares direction with the Horizontal
         * or Vertical orientation value to pick the type.
         */
        override fun getAdapter(): AcrobatAdapter<VideoData> {
            return AcrobatAdapter<VideoData> {
                //横向布局
                itemDSL {
                    resId(R.layout.item_share_mine_work_horizontal_layout)
                    showItem { t, i, v ->
                        val nameTv = v.findViewById<TextView>(R.id.tv_share_mine_work_text)
                        // The title text is passed through getSubStrEnd with a limit of 12 before
                        // it is shown.
                        nameTv.text = LhStringUtils.getSubStrEnd(t.title, 12)
                        val shareImgView = v.findViewById<ImageView>(R.id.iv_share_mine_work_share)
                        // Both image views get the current item on every bind. The listeners set
                        // in onViewCreate read it from there, so a reused view acts on the item it
                        // shows now and not the one it was created with.
                        shareImgView.setTag(R.id.TAG_SHARE_DATA, t)
                        val shareIconView = v.findViewById<ImageView>(R.id.iv_share_mine_work_img)
                        shareIconView.setTag(R.id.TAG_SHARE_DATA, t)
                        loadImage(context, getThumbnialUrl(t), v.findViewById(R.id.iv_share_mine_work_img))
                    }
                    // The listeners take the item from the clicked view's tag and do not capture
                    // t. This keeps them correct when showItem later binds a different item to the
                    // same view.
                    onViewCreate { t, v, i ->
                        val shareIconView = v.findViewById<ImageView>(R.id.iv_share_mine_work_img)
                        shareIconView.round(10f)
                        v.findViewById<ImageView>(R.id.iv_share_mine_work_img).setOnClickListener { v ->
                            val data = v.getTag(R.id.TAG_SHARE_DATA) as VideoData
                            goDetails(data)
                        }
                        v.findViewById<ImageView>(R.id.iv_share_mine_work_share).setOnClickListener { v ->
                            val data = v.getTag(R.id.TAG_SHARE_DATA) as VideoData
                            goShare(data)
                        }
                    }
                    // The row itself does nothing when tapped. Only the thumbnail and share icon
                    // listeners respond.
                    onClick { _, _ ->
                    }
                    isMeetData { t, i ->
                        t.direction == Orientation.Horizontal.value
                    }
                }
                //竖向布局
                itemDSL {
                    resId(R.layout.item_share_mine_work_vetriacal_layout)
                    showItem { t, i, v ->
                        val nameTv = v.findViewById<TextView>(R.id.tv_share_mine_work_text)
                        nameTv.text = LhStringUtils.getSubStrEnd(t.title, 12)
                        val shareIconView = v.findViewById<ImageView>(R.id.iv_share_mine_work_img)
                        shareIconView.setTag(R.id.TAG_SHARE_DATA, t)
                        val shareImgView = v.findViewById<ImageView>(R.id.iv_share_mine_work_share)
                        shareImgView.setTag(R.id.TAG_SHARE_DATA, t)
                        loadImage(context, getThumbnialUrl(t), v.findViewById(R.id.iv_share_mine_work_img))
                    }
                    onViewCreate { t, v, i ->
                        val shareIconView = v.findViewById<ImageView>(R.id.iv_share_mine_work_img)
                        shareIconView.round(10f)

                        v.findViewById<ImageView>(R.id.iv_share_mine_work_img).setOnClickListener { v ->
                            val data = v.getTag(R.id.TAG_SHARE_DATA) as VideoData
                            goDetails(data)
                        }
                        v.findViewById<ImageView>(R.id.iv_share_mine_work_share).setOnClickListener { v ->
                            val data = v.getTag(R.id.TAG_SHARE_DATA) as VideoData
                            goShare(data)
                        }
                    }
                    onClick { _, _ ->
                    }
                    isMeetData { t, i ->
                        t.direction == Orientation.Vertical.value
                    }
                }
            }
        }

        /**
         * Does nothing when the fragment has no context. Otherwise it starts the details screen.
         */
        fun goDetails(d: VideoData) {
            context?.run {
                val intent = Intent(this, ShareMineWorkDetailsActivity::class.java)
                // isHorizontal is worked out here from direction. The thumbnail uses the same
                // screen-first rule as the list. createTime is multiplied by 1000 before it is
                // passed on.
                intent.putExtras(bundleOf(
                        "isHorizontal" to (d.direction == Orientation.Horizontal.value),
                        "id" to d.id,
                        "title" to d.title,
                        "desc" to d.description,
                        "url" to d.url,
                        "screen" to d.screen,
                        "direction" to d.direction,
                        "thumbnail" to getThumbnialUrl(d),
                        "time" to d.createTime*1000
                ))
                startActivity(intent)
            }
        }

        override fun getLayoutManager(): RecyclerView.LayoutManager {
            return LinearLayoutManager(context)
        }

        /**
         * Supplies the request for both refresh and load-more. getPageIndex(isLoadMore) picks
         * which page of numDataOfPage items to ask for.
         */
        override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<VideoData> {
            return object : SimpleLoadPresenter<VideoData>(this) {
                override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<VideoData>>> {
                    val param = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                    // Fixed filters for this list: type 1 and fileType 27 are sent with every page
                    // request.
                    param["type"] = 1
                    param["fileType"] = 27
                    // setCheckEmpty(true) has the call layer check the returned list for
                    // emptiness.
                    return RetrofitMgr.commonRetrofit.create(JalveTecApi.MineApi::class.java)
                            .getMineVideo(param)
                            .setCheckEmpty(true)
                }

            }
        }

    }
}
