/*
 * Builds a FragmentPagerAdapter from parallel lists, one entry per page. It also remembers which
 * fragment the pager last made primary.
 */
package com.jalvetec.framework.ui.adapter

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * One page per title: page i is a new instance of fragments[i] with args[i] (when given).
 * The pages learn that they show through setUserVisibleHint.
 */
@Suppress("DEPRECATION")
class ViewPagerAdapter<T>(
    fm: FragmentManager,
    private val titles: List<T>,
    private val fragments: List<Class<*>>,
    private val args: List<Bundle?>? = null
) : FragmentPagerAdapter(fm) {

    private var curFragment: Fragment? = null

    /**
     * Reflection needs a public no-argument constructor on each class. fragments must be at least
     * as long as titles, or getItem throws for the extra pages. args may be shorter, and missing
     * entries leave arguments unset.
     */
    override fun getItem(position: Int): Fragment =
        (fragments[position].newInstance() as Fragment).apply {
            args?.getOrNull(position)?.let { arguments = it }
        }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position].toString()

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // as? stores null for an item that is not a Fragment instead of throwing.
        curFragment = item as? Fragment
        super.setPrimaryItem(container, position, item)
    }

    /**
     * The page showing now.
     */
    fun getCurFragment(): Fragment? = curFragment
}
