package com.jalvetec.smartoon.ui.share.manager

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_manager_file.*

/**
 * The user's uploaded pictures, videos, music and recordings, one tab each. A long press on an
 * item (or the select button) switches every tab into choose mode, where the chosen items can be
 * deleted together.
 */
class ManagerFileActivity : BaseActivity<IBasePresenter>() {

    private val fragments = arrayListOf<AbsManagerFragment>(MgrPicFragment(), MgrVideoFragment(), MgrMusicFragment(), MgrRecordFragment())

    override fun getResId(): Int = R.layout.activity_manager_file

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = true
        activityConfig.setApplyRxBus(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        sIsMgrChooseStatus = false
        val titles = arrayListOf(getString(R.string.manager_file_pic), getString(R.string.manager_file_video),
                getString(R.string.manager_file_music), getString(R.string.manager_file_record))
        fragments.forEach { f ->
            f.updateSelectedCount = { count -> updateDelBtn(count) }
        }
        manager_file_viewpager.offscreenPageLimit = fragments.size
        manager_file_viewpager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val f = super.instantiateItem(container, position) as AbsManagerFragment
                f.updateSelectedCount = { count -> updateDelBtn(count) }
                fragments[position] = f
                return f
            }
            override fun getCount() = fragments.size
            override fun getPageTitle(position: Int) = titles[position]
        }
        manager_file_tab.setupWithViewPager(manager_file_viewpager)
        manager_file_choose_tv.setOnClickListener { changeChooseStatus() }
        manager_file_del_tv.setOnClickListener { curFragment().doDel() }
        updateChooseUi()
    }

    private fun curFragment() = fragments[manager_file_viewpager.currentItem]

    @Subscribe(code = ValueOf.ShareCenter.MUTIPLE_CHOOSE_STATUS)
    fun changeChooseStatus() {
        sIsMgrChooseStatus = !sIsMgrChooseStatus
        updateChooseUi()
        fragments.filter { it.view != null }.forEach { it.notifyChooseStatus() }
    }

    private fun updateChooseUi() {
        manager_file_choose_tv.setText(if (sIsMgrChooseStatus) R.string.cancel else R.string.manager_file_choose)
        manager_file_del_tv.setVisible(sIsMgrChooseStatus)
        updateDelBtn(0)
    }

    private fun updateDelBtn(count: Int) {
        manager_file_del_tv.text = getString(R.string.manager_file_del, count)
        manager_file_del_tv.isEnabled = count > 0
    }

    override fun onBackPressed() {
        if (sIsMgrChooseStatus) {
            changeChooseStatus()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sIsMgrChooseStatus = false
    }
}
