/*
 * Shows template categories as tabs over a ViewPager, with one TemplateClassifyListFragment per
 * category. init creates the TemplateListPresenter and asks it to load the categories, and the
 * presenter reports back through loadSuccess or loadFailer. loadSuccess copies the list into
 * classifys and builds the tabs and the pager adapter from it. It then jumps to the category whose
 * id matches the "id" extra.
 */
package com.jalvetec.smartoon.ui.template

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.template.TemplateListPresenter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_template_classify.*

class TemplateClassifyListActivity: BaseActivity<TemplateListPresenter>() , TemplateListPresenter.TemplateListView{
    private var classifys = ArrayList<HomeTemplateData>()
    // Read once, on first use; it is 0 when the extra is missing.
    private val id by lazy { intent.getIntExtra("id", 0) }

    override fun getResId() = R.layout.activity_template_classify

    override fun getStatusBarColor()= Color.WHITE

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.statusBarTransparent = true
    }

    override fun init(savedInstanceState: Bundle?) {
        iv_topbar_back.setOnClickListener { onBackPressed() }
        // The presenter must be assigned before loadClassify, because its results come back
        // through this activity's TemplateListView callbacks.
        mPresenter = TemplateListPresenter(this)
        mPresenter.loadClassify()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super, so the slide animation applies to the finish that the back press
        // triggers.
        overridePendingTransition(R.anim.anim_enter_left, R.anim.anim_exit_right)
    }

    override fun loadSuccess(list: List<HomeTemplateData>) {
        classifys.clear()
        classifys.addAll(list)
        for (i in classifys.indices) {
            val tab = tab_layout.newTab()
            tab.text = classifys[i].name
            tab_layout.addTab(tab)
        }
        tab_layout.tabGravity = TabLayout.GRAVITY_FILL
        viewPager.adapter = MyAdapter(supportFragmentManager,classifys)
        tab_layout.setupWithViewPager(viewPager)
        // Falls back to the first tab when no category id matches; for example, ids [3, 7, 9] with
        // extra 7 select position 1.
        var position = 0
        for (i in classifys.indices) {
            if (id == classifys[i].id) {
                position = i
                break
            }
        }
        viewPager.setCurrentItem(position, true)
    }


    override fun loadFailer() {
        ToastUtils.show("Loading data failed")
    }


    // Pages map one-to-one onto datas: page i shows the category at index i, and its title is that
    // category's name.
    private class MyAdapter(mFragmentManager: FragmentManager,val datas:ArrayList<HomeTemplateData>) : FragmentPagerAdapter(mFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return TemplateClassifyListFragment.create(datas[position].id)
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return datas[position].name
        }
    }
}
