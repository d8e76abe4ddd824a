/*
 * An abstract base screen with a tab strip, a view pager and a search bar. It sets the steep
 * option on the activity config, inflates a fixed layout and styles and wires the search bar in
 * init. It then leaves data loading to subclasses through bindData, which onPostCreate calls after
 * init has set up the views. Subclasses may override doSearch, and they call chooseItem to switch
 * pages after a short delay.
 */
package com.jalvetec.smartoon.ui.common

import android.os.Bundle

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.doClick
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_more_tab.*

abstract class AbsMoreTabActivity :BaseActivity<IBasePresenter>(){
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            setSteep(true)
        }
    }
    override fun getResId(): Int  = R.layout.activity_more_tab

    override fun init(savedInstanceState: Bundle?){
        mPresenter = BasePresenter()
        with(search_layout){
            round(4F,ViewUtils.getColor(R.color.search_bg))
            // Only the left padding becomes 5dp; the top, right and bottom keep whatever values
            // the layout gave them.
            setPadding(dip2px(5F),paddingTop,paddingRight,paddingBottom)
        }
        doClick({ onBackPressed() },more_material_back_img,more_tab_cancel_tv)
        doClick({ doSearch() },search_et,more_search_img)
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // bindData runs after super.onPostCreate, so the presenter and the views set up in init
        // are already in place when a subclass binds data.
        bindData(savedInstanceState)
    }

    abstract fun bindData(savedInstanceState: Bundle?)

    // The default is a no-op, so tapping the search field or search icon does nothing unless a
    // subclass overrides this.
    protected open fun doSearch(){

    }

    protected fun chooseItem(index: Int) {
        // The page switch is posted on the tab view's queue to run 200 ms later with smooth
        // scrolling, not applied at once. Several quick calls each apply in turn, so the last one
        // posted wins.
        material_tab.postDelayed({
            material_viewpager.setCurrentItem(index,true)
        },200)
    }
}
