/*
 * Shows a lesson's directory as one flat RecyclerView list of chapter rows and lesson rows, built
 * by flattening the chapter/lesson tree that getLessonsDirectory returns. loadDataCallback fills
 * mSourceData, which the adapter and the lookup helpers share, so an index in that list is treated
 * as an adapter position. On the first load it posts a DefaultLessonEvent. Row taps and
 * playNextLesson only post PlayLessonEvent on RxBus; nothing is played here. Outside callers use
 * selectLessonsItem to move the red highlight and updateLessonsDetail to supply the join state
 * that colours paid lesson rows.
 */
package com.jalvetec.smartoon.ui.college

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.college.ILessonsDetailView
import com.jalvetec.business.data.LessonsDirectoryItemData
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.common.adapter.ItemHolder
import com.jalvetec.laihuabase.common.adapter.SimpleAdapter
import com.jalvetec.laihuabase.common.adapter.onClick
import com.jalvetec.laihuabase.common.adapter.setText
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.itemdecoration.ListItemDecoration
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

import io.reactivex.Observable

/**
 * 人气课详情-课程目录
 */
class LessonsDirectoryFragment : BaseListFragment<SimpleAdapter<LessonsDirectoryItemData>, List<LessonsDirectoryItemData>>(), ILessonsDetailView {
    /**
     * This view leaves the buy, sign-up and play callbacks empty and acts only on
     * updateLessonsDetail.
     */
    override fun showBuyDialog(isFree: Boolean) {
    }

    override fun signUp(result: Boolean) {
    }

    override fun playVideo(lessonsData: LessonsDirectoryItemData, uri: Uri?) {
    }

    /**
     * Set by updateLessonsDetail. A lessonSynposisUserAssociation above 0 keeps paid, unselected
     * titles dark instead of grey.
     */
    private var mIntroductionData: LessonsIntroductionData? = null

    /**
     * Passed to SimpleAdapter as its backing list, so changing it must be followed by a notify
     * call.
     */
    private val mSourceData = mutableListOf<LessonsDirectoryItemData>()
    private lateinit var mAdapter: SimpleAdapter<LessonsDirectoryItemData>

    companion object {
        // Argument key; init copies it into lessonsId before calling super.init.
        const val LESSONS_ID = "lessons_id"
    }

    private var lessonsId: String = ""

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        fragmentConfig.applyRxBus = true
    }

    override fun initBaseListFragmentConfig(config: BaseListFragment.BaseListFragmentConfig) {
        super.initBaseListFragmentConfig(config)
        // The whole directory arrives in a single request, so neither pull-to-refresh nor paging
        // is used.
        config.enablePullRefresh = false
        config.enableLoadMode = false
    }

    override fun init(savedInstanceState: Bundle?) {
        // arguments!! throws if no bundle was set; a missing key becomes the text "null" through
        // toString.
        lessonsId = arguments!!.getString(LESSONS_ID).toString()
        super.init(savedInstanceState)
        mRootView.findViewById<RecyclerView>(R.id.recyclerView).run {
            // The cast requires the parent to give margin layout params; the list gets 15dp side
            // margins.
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.marginStart = 15F.dip2px()
            lp.marginEnd = 15F.dip2px()
            layoutParams = lp
            setBackgroundColor(Color.parseColor("#ffffff"))
        }
        mRootView.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                .setBackgroundColor(Color.parseColor("#ffffff"))
    }

    override fun addItemDecoration(recyclerView: RecyclerView) {
        super.addItemDecoration(recyclerView)
        // Adds a 1dp #eeeeee divider between rows.
        recyclerView.addItemDecoration(ListItemDecoration(1F.dip2px(), Color.parseColor("#eeeeee")))
    }

    override fun getAdapter(): SimpleAdapter<LessonsDirectoryItemData> {
        // The view type 0 holder shows the chapter name; every flattened row carries its
        // chapterData.
        val chapterType = ItemHolder<LessonsDirectoryItemData>(R.layout.item_lessons_directory_chapter, 0)
                .bindData { data, _ ->
                    setText(itemView.findViewById<TextView>(R.id.tv_chapter_order),
                            data.chapterData!!.name)
                }.bindEvent { _, _ ->
                }

        val lessonType = ItemHolder<LessonsDirectoryItemData>(R.layout.item_lessons_directory_lesson, 1)
                .bindData { data, _ ->
                    setText(itemView.findViewById<TextView>(R.id.tv_lesson_order),
                            String.format("%02d", data.order))
                    setText(itemView.findViewById<TextView>(R.id.tv_lesson_title),
                            data.lessonData!!.name)
                    // Until mIntroductionData arrives a row shows as not joined; updateLessonsDetail
                    // refreshes the list once it arrives.
                    setItemViewStatus(itemView, data.isSelected, data.lessonData!!.isFree == 1,
                            (mIntroductionData?.lessonSynposisUserAssociation ?: 0) > 0)
                }.bindEvent { data, position ->
                    onClick(itemView) {
                        // The position argument is not used; only the row data travels with the
                        // event.
                        doPlayClick(data, position)
                    }
                }

        // view type 0: chapter, 1: lesson
        mAdapter = SimpleAdapter<LessonsDirectoryItemData>(mSourceData, arrayOf(chapterType, lessonType)) { data, _ ->
            if (data.type == 0) {
                return@SimpleAdapter 0
            } else {
                return@SimpleAdapter 1
            }
        }
        return mAdapter
    }

    /**
     * Makes sure the default-lesson event is posted only after the first successful load, not on
     * later reloads.
     */
    private var mFirstLoaData = false
    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<List<LessonsDirectoryItemData>> {
        return RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.LessonCollegeApi::class.java)
                .getLessonsDirectory(id = lessonsId)
                .flatMap {
                    // Example: chapter A with lessons a1 and a2, then chapter B with b1, gives
                    // [A(0,1), a1(1,1), a2(1,2), B(0,2), b1(1,1)] as (type, order).
                    val data = mutableListOf<LessonsDirectoryItemData>()
                    it.lessonDirectory.forEachIndexed { index, lessonsDirectoryChapterData ->
                        data.add(
                                LessonsDirectoryItemData(
                                        0,
                                        index + 1,
                                        lessonsDirectoryChapterData,
                                        null))
                        lessonsDirectoryChapterData.lesson.forEachIndexed { subIndex, lessonsDirectoryLessonData ->
                            data.add(LessonsDirectoryItemData(1, subIndex + 1, lessonsDirectoryChapterData, lessonsDirectoryLessonData))
                        }
                    }
                    // The flattened list is emitted as one item.
                    return@flatMap Observable.just(data)
                }
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: List<LessonsDirectoryItemData>, hasMore: Boolean) {
        if (!isLoadmore)
            // A non-paging load replaces the list instead of appending to it.
            mSourceData.clear()
        mSourceData.addAll(data)
        mAdapter.notifyDataSetChanged()

        if (!mFirstLoaData){
            mFirstLoaData = true
            setDefaultLesson(data)
        }
    }

    private fun setItemViewStatus(itemView: View, isSelected: Boolean, isLessonFree: Boolean, isBuyOrSignUp: Boolean) {
        // The four branches cover every combination. Free and selected gives red text, the
        // highlight background and the audition tag. Free and unselected keeps the tag but has no
        // background. Paid and selected gives red text and the background without the tag. Paid
        // and unselected has neither, and its title is grey #bababa unless the user has joined.
        val colorSelected = Color.parseColor("#d20000")
        var colorNormalOrder = Color.parseColor("#bababa")
        var colorNormalTitle = Color.parseColor("#323232")
        var bgRes = R.drawable.bg_lessons_item_selected
        var isShowAudition = true
        if (isLessonFree && isSelected) {
            colorNormalOrder = colorSelected
            colorNormalTitle = colorSelected
        } else if (isLessonFree && !isSelected) {
            bgRes = 0
        } else if (!isLessonFree && isSelected) {
            colorNormalOrder = colorSelected
            colorNormalTitle = colorSelected
            isShowAudition = false
        } else if (!isLessonFree && !isSelected) {
            if (!isBuyOrSignUp) {
                colorNormalTitle = Color.parseColor("#bababa")
            }
            isShowAudition = false
            bgRes = 0
        }

        itemView.findViewById<TextView>(R.id.tv_lesson_order).setTextColor(colorNormalOrder)
        itemView.findViewById<TextView>(R.id.tv_lesson_title).setTextColor(colorNormalTitle)
        itemView.findViewById<View>(R.id.v_lesson_bg).setBackgroundResource(bgRes)
        itemView.findViewById<TextView>(R.id.tv_lesson_audition).setVisible(isShowAudition)
    }

    internal fun doPlayClick(data: LessonsDirectoryItemData, position: Int) {
        RxBus.getDefault().post(PlayLessonEvent(data))
    }

    private fun setDefaultLesson(data: List<LessonsDirectoryItemData>){
        // An empty directory still posts an event, carrying null.
        if (data.isEmpty()){
            RxBus.getDefault().post(DefaultLessonEvent(null))
            return
        }
        // Chapter rows have null lessonData, so the first lesson row is posted. The return leaves
        // setDefaultLesson itself because forEach is inline. If no row has lessonData, nothing is
        // posted.
        data.forEach {
            if (it.lessonData != null){
                RxBus.getDefault().post(DefaultLessonEvent(it))
                return
            }
        }
    }

    private fun getLessonItemPosition(data: LessonsDirectoryItemData): Int {
        var position = -1
        // Matches lesson rows by lessonData id, so a different object for the same lesson is still
        // found. return@forEachIndexed only skips the current element, and the position == -1
        // check keeps the first match. The result is -1 when there is no match.
        mSourceData.forEachIndexed { index, value ->
            if (position == -1 && value.type == 1 && value.lessonData!!.id == data.lessonData!!.id) {
                position = index
                return@forEachIndexed
            }
        }
        return position
    }

    private fun getLessonItemData(startPosition: Int): LessonsDirectoryItemData? {
        var position = -1
        // Returns the first lesson row at or after startPosition, or null if there is none. With
        // the example list, startPosition 3 lands on chapter B and returns b1.
        mSourceData.forEachIndexed { index, value ->
            if (position == -1 && index >= startPosition) {
                if (value.type == 1 && value.lessonData != null) {
                    position = index
                    return@forEachIndexed
                }
            }
        }
        return if (position == -1) null else mSourceData[position]
    }

    override fun updateLessonsDetail(introductionData: LessonsIntroductionData?) {
        this.mIntroductionData = introductionData
        // A null argument clears the stored data without redrawing. A redraw happens only when
        // there is data and rows to show.
        if (introductionData != null && mSourceData.size > 0) {
            mAdapter.notifyDataSetChanged()
        }
    }

    private var mCurPosition = -1

    /**
     * 外部选择课程
     */
    fun selectLessonsItem(lessonsItemData: LessonsDirectoryItemData) {
        // Clears the previous highlight before searching for the new one.
        if (mCurPosition >= 0) {
            mAdapter.data[mCurPosition].isSelected = false
            mAdapter.notifyItemChanged(mCurPosition)
        }
        lessonsItemData.isSelected = true
        // Reset so the id search below records the first matching lesson row. If none matches, no
        // row is redrawn as selected.
        mCurPosition = -1
        mSourceData
                .forEachIndexed { index, value ->
                    if (mCurPosition == -1 && value.type == 1 && value.lessonData!!.id == lessonsItemData.lessonData!!.id) {
                        mCurPosition = index
                        return@forEachIndexed
                    }
                }
        if (mCurPosition >= 0) {
            mAdapter.notifyItemChanged(mCurPosition)
        }
    }

    /**
     * 播放下一节课
     */
    fun playNextLesson(lessonsItemData: LessonsDirectoryItemData) {
        // Example with [A, a1, a2, B, b1]: after a2 (index 2) the search starts at 3, skips
        // chapter B and posts b1. After b1 (index 4), index 5 is past the end, so the first lesson
        // a1 is posted with false. A lesson that is not in the list also falls back to a1 with
        // false.
        var position = getLessonItemPosition(lessonsItemData)
        if (position == -1) {
            RxBus.getDefault().post(PlayLessonEvent(getLessonItemData(0), false))
            return
        }
        position++
        if (position <= mSourceData.size - 1) {
            val data = getLessonItemData(position)
            data?.let {
                RxBus.getDefault().post(PlayLessonEvent(data))
            } ?: kotlin.run {
                RxBus.getDefault().post(PlayLessonEvent(getLessonItemData(0), false))
            }
        } else {
            RxBus.getDefault().post(PlayLessonEvent(getLessonItemData(0), false))
        }
    }
}
