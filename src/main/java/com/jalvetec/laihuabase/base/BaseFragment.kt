/*
 * A base for fragments paired with a presenter. Subclasses name a layout in getResId, set options
 * in initFragmentConfig during onCreate, and set up views in init once the view exists. If the
 * config asks for it, the fragment registers on the default RxBus in onCreate and unregisters in
 * onDestroy. Resume, pause, hidden and user-visible-hint changes all recompute one visibility
 * flag, and each change of it reaches onVisibleToUserChanged, which by default calls StatisHelper
 * with the page name. Loading dialogs are passed on to the hosting BaseActivity.
 */
package com.jalvetec.laihuabase.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.StatisHelper

/**
 * Fragment 基类：onCreate 里读取配置，视图创建后调用 init；可见性变化（resume/pause、hidden、
 * userVisibleHint）汇总到 onVisibleToUserChanged。
 */
abstract class BaseFragment<P : IBasePresenter> : Fragment(), IBaseView {
    val TAG: String = javaClass.simpleName
    /**
     * Not assigned in this class; reading it before a subclass sets it throws.
     */
    lateinit var mPresenter: P
    /**
     * Assigned in onCreateView; reading it before then throws.
     */
    lateinit var mRootView: View

    val toofastChecker by lazy { TooFastChecker() }

    private val fragmentConfig = FragmentConfig()
    private var isVisibleToUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFragmentConfig(fragmentConfig)
        // The config is read only here, so isApplyRxBus must be set in initFragmentConfig.
        // onDestroy checks the same value, which keeps register and unregister paired.
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().register(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(getResId(), container, false)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(savedInstanceState)
    }

    /**
     * 在 onCreate 中调用
     */
    open fun initFragmentConfig(fragmentConfig: FragmentConfig) {}

    open fun getPageName(): String? = ""

    val pageName: String
        @JvmName("pageName") get() = getPageName() ?: ""

    fun isVisibleToUsers() = isVisibleToUser

    /**
     * 页面对用户可见或不可见时调用
     */
    open fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        if (isVisibleToUser) StatisHelper.onPageStart(pageName) else StatisHelper.onPageEnd(pageName)
    }

    private fun updateVisibleToUser() {
        // The fragment counts as visible only when it is resumed, not hidden and has a true
        // user-visible hint. A resumed page in a pager whose hint is false stays invisible until
        // the hint turns true.
        val visible = isResumed && !isHidden && userVisibleHint
        // Only changes are passed on, so repeated calls with the same state never send a duplicate
        // start or end.
        if (visible != isVisibleToUser) {
            isVisibleToUser = visible
            onVisibleToUserChanged(visible)
        }
    }

    override fun onResume() {
        super.onResume()
        updateVisibleToUser()
    }

    override fun onPause() {
        super.onPause()
        updateVisibleToUser()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateVisibleToUser()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateVisibleToUser()
    }

    /**
     * Does nothing when the host is not a BaseActivity.
     */
    override fun showLoadingDialog(msg: String?, cancelCancel: Boolean) {
        (activity as? BaseActivity<*>)?.showLoadingDialog(msg, cancelCancel)
    }

    override fun hideLoadingDialog() {
        (activity as? BaseActivity<*>)?.hideLoadingDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fragmentConfig.isApplyRxBus) {
            RxBus.getDefault().unregister(this)
        }
    }

    class FragmentConfig : AppConfig()
}
