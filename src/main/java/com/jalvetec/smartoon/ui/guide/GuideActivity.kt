/*
 * Runs an onboarding carousel of three guide videos in a ViewPager, with a title and description
 * above the pager that follow the selected page. MyAdapter builds one GuideVideoFragment per
 * RES_ARRAY entry and keeps each in mFragmentList. CPageListener reads that list by index, so the
 * list order must match page order. On each selection it attaches a completion callback to any
 * fragment that lacks one, plays the selected video, and pauses and fades the others; a finished
 * video advances the pager, wrapping to the first page. Back, the start button and the close
 * button all open MainActivity and finish.
 */
package com.jalvetec.smartoon.ui.guide

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.H5OpenActivity
import com.jalvetec.smartoon.ui.main.MainActivity
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    // Selected page index; onPageSelected sets it and the completion callback increments it to
    // choose the next page.
    var mPageIndex = 0
    private lateinit var mViewPagerAdapter: MyAdapter
    data class RES_DATA(val resId:String, val frameId:Int, val frameEndId:Int, val title:Int, val desc:Int)
    // Page order of the carousel: getCount returns its size and a page position indexes it
    // directly, so adding an entry adds a page.
    @JvmField
    val RES_ARRAY = arrayListOf<RES_DATA>(
        RES_DATA("android.resource://com.jalvetec.smartoon/${R.raw.guide_video_1}", R.drawable.bg_guide_frame_1,R.drawable.guide_fream_end_1, R.string.guide_title_1, R.string.guide_desc_1),
        RES_DATA("android.resource://com.jalvetec.smartoon/${R.raw.guide_video_2}", R.drawable.bg_guide_frame_2,R.drawable.guide_fream_end_2, R.string.guide_title_2, R.string.guide_desc_2),
        RES_DATA("android.resource://com.jalvetec.smartoon/${R.raw.guide_video_4}", R.drawable.bg_guide_frame_4,R.drawable.guide_fream_end_4, R.string.guide_title_4, R.string.guide_desc_4)
    )

    override fun init(savedInstanceState: Bundle?) {
        AccountUtils.clearAccountInfo()
        btn_guide_start_now.round(5f, Color.parseColor("#282828"), strokeColor = Color.parseColor("#282828"))
        btn_guide_start_now.setOnClickListener(this)
        ib_guide_close.setOnClickListener(this)
        mViewPagerAdapter =
            MyAdapter(supportFragmentManager)
        vp_guide.adapter = mViewPagerAdapter
        /**
         * With clipToPadding off, the 20dp side padding below lets the neighbouring pages show at
         * the edges.
         */
        vp_guide.clipToPadding = false
        /**
         * A limit of 4 is more than the three pages, so every page keeps its view, which start,
         * stop and setAlpha need through requireView.
         */
        vp_guide.offscreenPageLimit = 4
        val padding = ViewUtils.dip2px(20f)
        vp_guide.setPadding(padding, 0, padding, 0)
        vp_guide.pageMargin = 22
        vp_guide.addOnPageChangeListener(mPageListener)
        /**
         * Adding the listener fires no onPageSelected for the first page, so it is called by hand
         * after 500 ms, once the fragments have been created; the guard skips it if the activity
         * is already going away.
         */
        vp_guide.postDelayed({ if (!isFinishing && !isDestroyed) mPageListener.onPageSelected(vp_guide.currentItem) }, 500)

        //设置视频大小
        setVideoHeight()
    }

    // The pager is as wide as the screen and 1.1 times as tall, so a 1080 px wide screen gives
    // 1188 px. On notched screens the title is also pushed down by MARGIN_TOP.
    fun setVideoHeight() {
        if(hasNotchInScreen()) {
            tv_guide_title.run {
                (layoutParams as ConstraintLayout.LayoutParams).run {
                    topMargin += ValueOf.NotchScreen.MARGIN_TOP
                }
            }
        }
        (vp_guide.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = ViewUtils.screenWidth
            height = (ViewUtils.screenWidth * 1.1f).toInt()
        }
    }

    // Back does not return to the previous screen: it always goes to MainActivity and finishes,
    // and both buttons route here.
    override fun onBackPressed() {
        // The H5 params extra is passed on to MainActivity unchanged; if it is absent, a null
        // entry is put under the same key.
        val params = intent.getSerializableExtra(H5OpenActivity.KEY_H5_PARAMS)
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtras(bundleOf(H5OpenActivity.KEY_H5_PARAMS to params))
        startActivity(mainIntent)
        finish()
    }

    override fun getResId() = R.layout.activity_guide

    inner class MyAdapter(mFragmentManager:androidx.fragment.app.FragmentManager): androidx.fragment.app.FragmentPagerAdapter(mFragmentManager){
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            val data  = RES_ARRAY[position]
            val fragment = GuideVideoFragment()
            val bundle = Bundle()
            bundle.putString("ResId", data.resId)
            fragment.arguments = bundle
            // New fragments are recorded in creation order, which matches page order when pages
            // are built first to last.
            mFragmentList.add(fragment)
            return fragment
        }

        override fun getCount(): Int {
            return RES_ARRAY.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            // Fragments the FragmentManager already holds come back here without getItem, so they
            // are added to the list. Sorting by their ResId's position in RES_ARRAY keeps list
            // index equal to page index.
            if (fragment is GuideVideoFragment && !mFragmentList.contains(fragment)) {
                mFragmentList.add(fragment)
                // Restored fragments come back in creation order, not page order.
                mFragmentList.sortBy { f -> RES_ARRAY.indexOfFirst { it.resId == f.arguments?.getString("ResId") } }
            }
            return fragment
        }
    }

    val mPageListener = CPageListener()
    // Indexed by page position in onPageSelected, so it must stay in page order.
    val mFragmentList = ArrayList<GuideVideoFragment>()
    inner class CPageListener(): ViewPager.OnPageChangeListener{
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            mPageIndex = position
            val data  = RES_ARRAY[position]
            tv_guide_desc.text = getS(data.desc)
            tv_guide_title.text = getS(data.title)

            Logger.t(TAG).d("onPageScrolled ${position}")
            mFragmentList.forEachIndexed { index, it ->
                if(!it.isSetListener()) {
                    it.setListener(object : GuideVideoFragment.IGuideVideoListener {
                        override fun onStart() {
                        }
                        // With three pages, finishing page 2 makes mPageIndex 3, which is not
                        // below 3, so it resets to 0. setCurrentItem then triggers onPageSelected,
                        // which starts that page.
                        override fun onComplete() {
                            mPageIndex++
                            if(mPageIndex < RES_ARRAY.size){
                                vp_guide.setCurrentItem(mPageIndex, true)
                            }else{
                                mPageIndex = 0
                                vp_guide.setCurrentItem(mPageIndex, true)
                            }
                        }
                    })
                }
                // Only the fragment at the selected position plays at full opacity; every other
                // one is rewound, paused and set to 0.7 alpha.
                if(index == position) {
                    it.start()
                    it.setAlpha(1f)
                }else {
                    it.stop()
                    it.setAlpha(0.7f)
                }
            }
        }

    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btn_guide_start_now -> {
                onBackPressed()
            }
            R.id.ib_guide_close -> {
                onBackPressed()
            }
        }
    }
}
