/*
 * Supplies icon-only tabs for a MagicIndicator CommonNavigator, one per ModellingTypeData in list,
 * tied to a ViewPager. Each tab inflates a fixed-width layout and jumps the pager to its own index
 * when clicked. As the navigator reports selection changes, the tab swaps its icon between the
 * item's selectedId and normalId resources.
 */
package com.jalvetec.smartoon.ui.modelling

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.modelling.data.ModellingTypeData

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

class IndicatorAdapter(val list:List<ModellingTypeData>,val viewPager: ViewPager) : CommonNavigatorAdapter(){

    override fun getCount(): Int {
        return list.size
    }

    override fun getTitleView(context: Context, index: Int): IPagerTitleView {
       val commonView = CommonPagerTitleView(context)
        // Each tab is 55dp wide, and its height of -1 is MATCH_PARENT, so it fills the navigator's
        // height.
        commonView.setContentView(R.layout.indictor_modelling, FrameLayout.LayoutParams(dip2px(55f),-1))
        val imageIcon = commonView.findViewById<ImageView>(R.id.iv_icon)
        commonView.setOnClickListener {
            // Passing false switches the page without the smooth scroll animation.
            viewPager.setCurrentItem(index,false)
        }
        commonView.setOnPagerTitleChangeListener(object :  CommonPagerTitleView.OnPagerTitleChangeListener{
            override fun onSelected(index: Int, totalCount: Int) {
               // This index is the one the navigator passes in, and it picks the icon from list.
               imageIcon.setImageResource(list[index].selectedId)
            }

            override fun onDeselected(index: Int, totalCount: Int) {
                imageIcon.setImageResource(list[index].normalId)
            }

            override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
            }

            override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
            }

        })
        return commonView
    }

    /**
     * Returning null supplies no indicator view, so selection shows only through the icon swap.
     */
    override fun getIndicator(context: Context): IPagerIndicator? {
        return null
    }
}
