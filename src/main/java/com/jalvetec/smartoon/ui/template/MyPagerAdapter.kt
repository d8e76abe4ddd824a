/*
 * Pages through home template categories, creating a TemplateClassifyListFragment for each
 * category's id. The titles are category names, and the page count follows the data list's size.
 */
package com.jalvetec.smartoon.ui.template

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jalvetec.business.data.HomeTemplateData

class MyPagerAdapter(var data:ArrayList<HomeTemplateData>,fm: FragmentManager): FragmentPagerAdapter(fm){
    override fun getItem(position: Int): TemplateClassifyListFragment {
        return TemplateClassifyListFragment.create(data[position].id)
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return data[position].name
    }
}
