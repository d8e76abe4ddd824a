/*
 * Shows the signed-in user's competition entries in a ViewPager with one CompetitionFragment page,
 * handing that page the competition id read from the launching intent. If nobody is logged in,
 * init opens LoginActivity for a result, and onActivityResult then either leaves the screen or
 * reloads the current page. deleteMineWork asks for confirmation in a dialog, calls the delete
 * endpoint, and on success reloads the visible page through refreshFragment.
 */
package com.jalvetec.smartoon.ui.competition

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.competition.statusFragment.CompetitionFragment
import com.jalvetec.smartoon.ui.mine.LoginActivity
import kotlinx.android.synthetic.main.activity_mine_competition.*

class MineCompetitionActivity : BaseActivity<BasePresenter>() {

    companion object {
        /**
         * Intent extra key for the competition id, reused as the argument key inside each page
         * bundle.
         */
        val KEY_ID = "key_id"
    }

    // Matched in onActivityResult to recognise the return from the login screen.
    val REQUEST_CODE = 309

    // Read from the intent on first use, so it is null when the launcher sent no such extra.
    private val competitionId : String?  by lazy {
        intent.getStringExtra(KEY_ID)
    }

    //我的大赛作品相关
    val name : ArrayList<String> = arrayListOf(getS(R.string.competition_in_working))


    override fun init(savedInstanceState: Bundle?) {
        // One bundle per title keeps titles, fragment classes and argument bundles aligned by
        // index; the single title yields one bundle.
        val arguments : MutableList<Bundle> = arrayListOf()
        name.forEach {
            var bundle = Bundle()
            bundle.putString(KEY_ID, competitionId)
            arguments.add(bundle)
        }

        competition_viewpager.adapter = ViewPagerAdapter(supportFragmentManager, name,
                arrayListOf(CompetitionFragment::class.java),
                arguments)

        //未登录情况下，直接跳入登录界面，登录后返回
        if(!AccountUtils.hasLogined()) {
            ToastUtils.show(R.string.please_login)
            // The pager is already built at this point, so after login the existing page is
            // reloaded rather than recreated.
            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_CODE)
        }

        initTopbar()
    }


    fun initTopbar() {
        with(title_bar_title_tv) {
            text = getS(R.string.mine_competition)
        }
        with(title_bar_title_tv) {
            setTextColor(Color.WHITE)
        }
        with(title_bar_back_img) {
            setImageResource(R.drawable.btn_back_normal)
        }
        with(toolbarLayout) {
            background = getDrawable(R.color.color_compentition_bg)
        }

    }


    fun deleteMineWork(id:String) {
        // The second of the three dialog callbacks sends the delete request; the other two do
        // nothing.
        supportFragmentManager?.let {
            var mDialog = getDialogInstance(getS(R.string.cancel), getS(R.string.delete),getS(R.string.delete_mine_competition), false)
            mDialog.callback({}, {
                RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java)
                        .deleteMineCompetitionActivity(id).schedule()
                        .subscribe({
                            // Only code 200 counts as success; otherwise the server message is
                            // shown when present, and request errors show their localized message.
                            if (it.code == 200) {
                                refreshFragment()
                                ToastUtils.show(R.string.delete_success)
                            }
                            else {
                                it.msg?.let {
                                    ToastUtils.show(it)
                                }
                            }
                        }, {
                            ToastUtils.show(it.localizedMessage)
                        })
            }, {})
            mDialog.show(it, "AskDialog")

        }
    }

    //删除作品后刷新页面
    fun refreshFragment() {
        val adapter = competition_viewpager.adapter
        // The cast depends on init having installed a ViewPagerAdapter.
        val vpAdapter = adapter as ViewPagerAdapter<*>
        val fragment = vpAdapter.getCurFragment()
        // Pages that are not AbsRefreshFragment are left unchanged.
        if(fragment is AbsRefreshFragment<*>)
            fragment.mPresenter.doLoadData(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_CODE) {
            // The login state is checked directly, so resultCode is not used to decide between
            // closing and refreshing.
            if(!AccountUtils.hasLogined()) {
                ToastUtils.show(R.string.need_login)
                //登录失败或取消登录，退出当前activity
                onBackPressed()
            } else {
                //已登录则刷新当前页面数据
                refreshFragment()
            }
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_mine_competition
    }
}
