/*
 * Shows cloud photos and cloud videos in a two-page pager, with two tab labels and an indicator
 * that slides under the selected label. Tapping a label sets the pager's current item. The
 * resulting page selection then moves the indicator, so swipes and taps take the same path. Page
 * index 0 means photos and 1 means videos in the adapter factory, the listener and both click
 * handlers, so all of them must change together.
 */
package com.jalvetec.smartoon.ui.creative

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.jalvetec.framework.ui.adapter.CommonFragmentPagerAdapter
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CloudPhotoFragment
import com.jalvetec.smartoon.ui.creative.fragment.CloudVideoFragment
import kotlinx.android.synthetic.main.activity_cloud_file.*

class CloudFileActivity : BaseActivity<BasePresenter>() {

    override fun getResId(): Int {
        return R.layout.activity_cloud_file
    }

    override fun init(savedInstanceState: Bundle?) {
        // The factory receives a page index, and any index other than 0 yields a video fragment.
        vp.adapter = CommonFragmentPagerAdapter(supportFragmentManager, listOf(getString(R.string.photo), getString(R.string.video))) {
            if (it == 0) {
                CloudPhotoFragment()
            } else {
                CloudVideoFragment()
            }
        }
        vp.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(index: Int) {
                // Only indices 0 and 1 move the indicator; any other index leaves it where it is.
                when(index){
                    0 -> indicator.animateToView(tv_pic)
                    1 -> indicator.animateToView(tv_video)
                }
            }
        })
        tv_pic.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                vp.currentItem = 0
            }
        })
        tv_video.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                vp.currentItem = 1
            }
        })
    }


    // Centres this view horizontally under the target view
    private fun View.animateToView(toView: View){
        // For example, with an indicator 60 px wide and a label at x = 100 that is 40 px wide, the
        // indicator moves to x = 100 - (60 - 40) / 2 = 90 and spans 90 to 150 around the label's
        // 100 to 140.
        animate().x(toView.x - ((width - toView.width) / 2f))
    }
}
