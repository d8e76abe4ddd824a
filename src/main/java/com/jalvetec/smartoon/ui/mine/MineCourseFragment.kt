/*
 * Shows the user's lessons as a pull-to-refresh list that loads page by page, with one vertical
 * column of item_mine_course rows. The presenter asks the lesson API for each page, using the base
 * paging map plus a type filter. The adapter binds the cover, course info, name and description to
 * each row. A click opens LessonsDetailActivity with the lesson id.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.roundArray
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.college.LessonsDetailActivity
import kotlinx.android.synthetic.main.item_mine_course.view.*

class MineCourseFragment : AbsRefreshFragment<CollegeItemData>() {
    override fun getAdapter(): AcrobatAdapter<CollegeItemData> {
        return AcrobatAdapter<CollegeItemData> {
            itemDSL {
                resId(R.layout.item_mine_course)
                showItem { d, _, view ->
                    loadImage(this@MineCourseFragment, d.coverPicture, view.item_mine_course_cover, placeholder = R.drawable.ic_placeholder)
                    view.item_mine_course_des.text = d.courseInfo
                    view.item_mine_course_title.text = d.name
                    view.item_mine_course_content.text = d.description
                }
                onViewCreate { _, view, _ ->
                    view.item_mine_course_cover_layout.round(4f, 0)
                    // The description strip gets a translucent black fill: alpha 0x99 is 153 of
                    // 255, about 60 percent opaque.
                    view.item_mine_course_des.roundArray(4f, 0f, 0f, 0f, solidColor = parseColor("#99000000"))
                }
                onClick { d, _ ->
                    Intent(activity, LessonsDetailActivity::class.java).apply {
                        // The lesson id is the only extra, stored under DATA_KEY.
                        putExtras(bundleOf(LessonsDetailActivity.DATA_KEY to d.id))
                        startActivity(this)
                    }
                }
            }
        }
    }

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<CollegeItemData> {
        return object : SimpleLoadPresenter<CollegeItemData>(this) {
            override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<CollegeItemData>>> {
                return baseLoadParam(numDataOfPage, getPageIndex(isLoadMore)).run {
                    // The filter is sent as one literal string, not as a list of numbers.
                    this["type"] = "[1001, 1003]"
                    // The same paging map, now carrying the type entry, is passed along with the
                    // fixed first argument "0".
                    RetrofitMgr.commonRetrofit.create(JalveTecApi.LessonCollegeApi::class.java).getMineLesson("0", this)
                }
            }
        }
    }
}
