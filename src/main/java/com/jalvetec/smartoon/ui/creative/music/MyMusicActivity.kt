/*
 * Shows two pages in a ViewPager, cloud music at index 0 and local music at index 1. Two tab views
 * switch between the pages, and an indicator view slides under the selected tab. Every page change
 * pauses MusicManager, so playback started on one page stops when the user leaves it. Destroying
 * the activity releases MusicManager.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.jalvetec.framework.ui.adapter.CommonFragmentPagerAdapter
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_my_music.*

class MyMusicActivity : BaseActivity<BasePresenter>() {

  override fun init(savedInstanceState: Bundle?) {
    vp.adapter = CommonFragmentPagerAdapter(supportFragmentManager, listOf(
        getString(R.string.cloud_music),
        getString(R.string.local_music)
    )) {
      // Index 0 creates the cloud fragment and any other index creates the local one, so this
      // order must match the title list.
      if (it == 0) {
        CloudMusicFragment.newInstance()
      } else {
        LocalMusicFragment()
      }
    }
    vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
      override fun onPageScrollStateChanged(state: Int) {

      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

      }

      // This fires both for swipes and for tab clicks that set currentItem, so the pause and
      // indicator move happen on either path.
      override fun onPageSelected(position: Int) {
        MusicManager.pause()
        when(position){
          0 ->{
            animateToView(indicator, tab_cloud_music)
          }
          1 ->{
            animateToView(indicator, tab_local_music)
          }
        }
      }

    })
    tab_cloud_music.setOnClickListener{
      vp.currentItem = 0
    }
    tab_local_music.setOnClickListener {
      vp.currentItem = 1
    }
  }

  private fun animateToView(fromView: View, toView: View) {
    // Centres the indicator under the tab. With the tab at x 100 and width 200 and the indicator
    // 40 wide, x = 100 - (40 - 200) / 2 = 180, so both centres sit at 200.
    fromView.animate().x(toView.x - (fromView.width - toView.width)/2f)
  }

  override fun getResId() = R.layout.activity_my_music

  override fun onDestroy() {
    super.onDestroy()
    MusicManager.release()
  }
}
