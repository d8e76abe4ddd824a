/*
 * Supplies ViewPager pages from the actions factory, with the count and titles taken from titles.
 */
package com.jalvetec.framework.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CommonFragmentPagerAdapter(
    fm: FragmentManager,
    private val titles: List<String>,
    private val actions: (po: Int) -> Fragment
) : FragmentPagerAdapter(fm) {

    /**
     * FragmentPagerAdapter calls this only when no fragment for the position exists yet.
     */
    override fun getItem(position: Int): Fragment = actions(position)

    /**
     * Titles set the count, so actions must handle every index below titles.size.
     */
    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
