/*
 * Login state is read from AccountUtils each time it matters. showLoginState resets the header for
 * a guest and asks the presenter for user info, which comes back through showUserIcon and
 * showUserName. needLogin sends guarded actions to the login screen instead of running them. RxBus
 * events keep the screen in step: a login change reloads the tabs, another sets the share button,
 * and a third decides whether the header may scroll away. The app bar offset is tracked so
 * interceptBack can expand the header rather than leave.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.appbar.AppBarLayout
import com.jalvetec.business.data.rxevent.MineScrollFlags
import com.jalvetec.business.data.rxevent.MineShowShareBtn
import com.jalvetec.business.mine.MineContract
import com.jalvetec.business.mine.MinePresenter
import com.jalvetec.framework.utils.function.click
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.collect.MoreCollectActivity
import com.jalvetec.smartoon.ui.share.ShareCenterActivity
import kotlinx.android.synthetic.main.fragment_mine.*

/**
 * The Mine tab: the user's profile with the ways to settings, messages and the share center, and
 * the drafts, videos and favourites lists as tabs.
 */
class MineFragment : BaseFragment<MinePresenter>(), MineContract.IView {

    // These instances come from the constructor but are overwritten in instantiateItem by whatever
    // the pager really uses, so the list keeps pointing at live tabs.
    private val tabFragments = arrayListOf<Fragment>(MineDraftFragment(), MineVideoFragment(), MineCollectFragment())

    /** 0 while the header is fully shown; negative once the lists have pushed it up. */
    private var headerOffset = 0

    override fun getResId(): Int = R.layout.fragment_mine

    override fun getPageName(): String? = "我的页"

    override fun initFragmentConfig(fragmentConfig: FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Needed for the @Subscribe methods below to receive events.
        fragmentConfig.applyRxBus = true
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = MinePresenter(this)
        injectRecyclerView(mine_invite_ry)
        mine_user_icon.click { goUserPage() }
        mine_user_name.click { goUserPage() }
        mine_setting_img.click { startActivity(Intent(context, SettingActivity::class.java)) }
        mine_msg_img.click { needLogin { startActivity(Intent(context, SysMsgActivity::class.java)) } }
        mine_share_center_tv.click { startActivity(Intent(context, ShareCenterActivity::class.java)) }
        mine_collect_tv.click { needLogin { startActivity(Intent(context, MoreCollectActivity::class.java)) } }
        mine_share_btn.click {
            // The videos tab shares the user's works, the favourites tab the liked templates.
            needLogin {
                startActivity(Intent(context, MineShareActivity::class.java).apply {
                    // The videos tab (index 1) sends 0; the drafts tab (0) and favourites tab (2)
                    // both send 1.
                    putExtras(bundleOf("mine_share_list" to if (mine_viewpager.currentItem == 1) 0 else 1))
                })
            }
        }
        val titles = arrayListOf(getString(R.string.mine_tab_draft), getString(R.string.mine_tab_video), getString(R.string.mine_like))
        // A limit of 3 for three tabs keeps every tab alive while the user switches between them.
        mine_viewpager.offscreenPageLimit = tabFragments.size
        mine_viewpager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int) = tabFragments[position]
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    super.instantiateItem(container, position).also { tabFragments[position] = it as Fragment }
            override fun getCount() = tabFragments.size
            override fun getPageTitle(position: Int) = titles[position]
        }
        mine_tab.setupWithViewPager(mine_viewpager)
        // The offset is 0 when the header is fully expanded and negative as it collapses.
        mine_appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset -> headerOffset = offset })
        showLoginState()
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // Visibility can change while no view exists, and the synthetic view accessors need one.
        if (isVisibleToUser && view != null) {
            showLoginState()
        }
    }

    private fun showLoginState() {
        // The service grid (VIP centre, wallet, invitation) is for a logged-in user.
        mine_invite_ry.setVisible(AccountUtils.hasLogined())
        if (!AccountUtils.hasLogined()) {
            mine_user_icon.setImageResource(R.drawable.def_user_icon)
            mine_user_name.setText(R.string.please_login)
            // The share button is hidden for guests; for logged-in users, its visibility comes
            // only from MineShowShareBtn.
            mine_share_btn.setVisible(false)
        }
        // Runs for guests and logged-in users alike; any result arrives through showUserIcon and
        // showUserName.
        mPresenter.tryGetUserInfo(true)
    }

    override fun showUserIcon(url: String?) {
        loadImage(this, url, mine_user_icon, placeholder = R.drawable.def_user_icon)
    }

    override fun showUserName(name: String) {
        mine_user_name.text = name
    }

    private fun goUserPage() {
        needLogin { startActivity(Intent(context, EditUserActivity::class.java)) }
    }

    private fun needLogin(action: () -> Unit) {
        if (AccountUtils.hasLogined()) {
            action()
        } else {
            startActivity(Intent(context, LoginActivity::class.java).apply {
                // The login screen receives this page's name and the fragment's class name as
                // extras.
                putExtras(bundleOf("pageName" to "我的", "pageId" to this@MineFragment.javaClass.simpleName))
            })
        }
    }

    /**
     * Back first brings a pushed-up header down again; only then does it leave the tab.
     */
    fun interceptBack(): Boolean {
        // Returning false lets the host handle back as usual.
        if (view == null || headerOffset == 0) return false
        mine_appbar.setExpanded(true)
        return true
    }

    /** A login or logout reloads the profile and the three lists. */
    @Subscribe(code = ValueOf.AccountFlag.CHANGE_LOGIN_STATE, threadMode = ThreadMode.MAIN)
    fun changeLoginState() {
        if (view == null) return
        // Sets static flags for the draft and video tabs, alongside the direct reload below.
        MineDraftFragment.isDraftUpdate = true
        MineVideoFragment.sIsVideoUpdate = true
        showLoginState()
        // Only tabs that extend AbsMineTabFragment and already have a view reload now.
        tabFragments.filterIsInstance<AbsMineTabFragment<*>>().filter { it.view != null }.forEach { it.mPresenter.loadData(true) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showShareBtn(event: MineShowShareBtn) {
        if (view == null) return
        mine_share_btn.text = event.text
        // Shown only when the event asks for it and a user is logged in.
        mine_share_btn.setVisible(event.isShow && AccountUtils.hasLogined())
    }

    /**
     * A list too short to scroll keeps the header from being pushed up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateScrollFlags(event: MineScrollFlags) {
        if (view == null) return
        val params = mine_header_layout.layoutParams as AppBarLayout.LayoutParams
        // Flags of 0 pin the header in place; SCROLL lets the lists push it up.
        params.scrollFlags = if (event.canScrollDown) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL else 0
        mine_header_layout.layoutParams = params
        // Pulls down a header that was already pushed up before scrolling was turned off.
        if (!event.canScrollDown) mine_appbar.setExpanded(true)
    }
}
