/*
 * Hosts a single FindListFragment under a status-bar spacer and passes RxBus refresh requests and
 * back presses on to it. The list fragment is created lazily with a fixed argument and put into
 * the container during init.
 */
package com.jalvetec.smartoon.ui.main

import android.os.Bundle
import android.view.View

import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R

class FindFragment : BaseFragment<BasePresenter>() {

    override fun initFragmentConfig(fragmentConfig: FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        fragmentConfig.applyRxBus = true
    }

    override fun getResId() = R.layout.fragment_find_layout


    private val findListFragment by lazy { FindListFragment.create(100642) }
    override fun init(savedInstanceState: Bundle?) {
        // Sizes the spacer to the status bar height so the content starts below it.
        requireView().findViewById<View>(R.id.statusBar)!!.apply {
            layoutParams.height = StatusBarUtil.getStatusBarHeight(context)
        }
        childFragmentManager.beginTransaction().replace(com.android.guide.R.id.container,findListFragment).commitAllowingStateLoss()
    }

    fun event(type: String) {
        hashMapOf("type" to type)
    }

    @Subscribe(code = 257)
    fun refreshList(){
        // Reloads only while the list is visible to the user; a hidden list is left as it is.
        if(findListFragment.userVisibleHint){
            findListFragment.loadData()
        }
    }

    fun interceptBack() = findListFragment.interceptBack()
}
