/*
 * Base fragment for a single-page template list; subclasses supply only the orientation value
 * through getTemplateOptimized. getObservable fetches one page of home templates for that
 * orientation. loadDataCallback copies the result into templatesWrapperData, the object the
 * adapter was built around, and then notifies the adapter. Picking a style creates a new scene
 * model and opens CreativeActivity. When logged out, it stores the style id, opens LoginActivity
 * for a result and resumes in onActivityResult.
 */
package com.jalvetec.smartoon.ui.template

import android.content.Context
import android.content.Intent
import android.view.Gravity
import androidx.core.os.bundleOf
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.TemplatesWrapperData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.template.popupWinodws.ChooseTemplateStyleWindows
import io.reactivex.Observable

abstract class AbsTemplateListFragment : BaseListFragment<VerticalTemplateListAdapter, TemplatesWrapperData>(),
    TemplateListAdapter.ITemplateListListener,
    ChooseTemplateStyleWindows.IChooseTemplateListener {

    /**
     * Holds the chosen style across the login round trip; it is read only in onActivityResult.
     */
    var mStyleId = 0
    /**
     * The horizontal subclass sets this on a login-state event; onVisibleToUserChanged consumes it
     * once.
     */
    var isNeedRefreshData = false
    // 模板总列表
    var templatesWrapperData = TemplatesWrapperData(arrayListOf(), arrayListOf())

    abstract fun getTemplateOptimized(): Int

    /**
     * isLoadmore and isForce are ignored. Every call asks for fPage 10 with this subclass's
     * direction, which matches enableLoadMode = false below.
     */
    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<TemplatesWrapperData> {
        return RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java).getHomeTemplate(
            fPage = 10,
            direction = getTemplateOptimized()
        )
    }

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Enabled in the base so it applies to every subclass, including the horizontal list with
        // its @Subscribe handler.
        fragmentConfig.applyRxBus = true
    }

    override fun initBaseListFragmentConfig(config: BaseListFragment.BaseListFragmentConfig) {
        super.initBaseListFragmentConfig(config)
        config.enableLoadMode = false
        config.enableChildHorizontalTouchEvent = true
    }

    /**
     * Refills the shared list that the adapter holds, so a repeated request() replaces the
     * existing entries.
     */
    override fun loadDataCallback(isLoadmore: Boolean, data: TemplatesWrapperData, hasMore: Boolean) {
        // Refilling in place, instead of assigning a new wrapper, keeps the adapter's reference
        // valid. It also needs getAdapter to have set the adapter field already.
        templatesWrapperData.data.clear()
        templatesWrapperData.favoritesTemplate.clear()
        templatesWrapperData.addTempletes(data.data as List<HomeTemplateData>)
        templatesWrapperData.addFavoritesTemplate(data.favoritesTemplate)
        adapter.notifyDataSetChanged()
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // Reloads only when the fragment becomes visible with a refresh pending, then clears the
        // flag so later visibility changes don't reload.
        if (isVisibleToUser && isNeedRefreshData){
            request()
            isNeedRefreshData = false
        }
    }

    override fun onStyleChoose(id: Int) {

        if(AccountUtils.hasLogined()){
            // getDriection turns the orientation value into the direction string the new model is
            // created with.
            SceneEntitySetMgr.createNewModel(id, false,getDriection(getTemplateOptimized()))
            val context: Context = context!!
            context.startActivity(Intent(context, CreativeActivity::class.java))
        }else{
            // Saved so onActivityResult can finish the same creation after login.
            mStyleId = id
            ToastUtils.show("Please login first")
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtras(bundleOf("pageName" to "点击新建空白场景选取风格"))
            startActivityForResult(intent, ValueOf.Mine.loginRequestCode)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            ValueOf.Mine.loginRequestCode -> {
                // resultCode is ignored; the login state is checked directly, so a cancelled login
                // ends in the toast.
                if(AccountUtils.hasLogined()){
                    SceneEntitySetMgr.createNewModel(mStyleId, false,getDriection(getTemplateOptimized()))
                    val context: Context = context!!
                    context.startActivity(Intent(context, CreativeActivity::class.java))
                }else{
                    ToastUtils.show("You must login before you can access it")
                }
            }
        }

    }

    private lateinit var adapter: VerticalTemplateListAdapter
    override fun getAdapter(): VerticalTemplateListAdapter {
        // Each call builds and stores a new adapter wrapping the shared templatesWrapperData;
        // loadDataCallback notifies whichever adapter was built last.
        adapter = VerticalTemplateListAdapter(this, templatesWrapperData,getTemplateOptimized())
        return adapter
    }

    /**
     * Vertical maps to vertical and Horizontal to horizontal; any other value also gives vertical.
     */
    private fun getDriection(optimized: Int): String {
        return if (optimized == ValueOf.TemplateOptimized.Orientation.Vertical.value)
            ValueOf.TemplateOptimized.vertical
        else if (optimized == ValueOf.TemplateOptimized.Orientation.Horizontal.value)
            ValueOf.TemplateOptimized.horizontal
        else ValueOf.TemplateOptimized.vertical
    }

    override fun onAddNewTemplate() {
        // The window is shown at the bottom of mRootView with this fragment as listener, so a
        // picked style arrives in onStyleChoose.
        ChooseTemplateStyleWindows(context!!, this@AbsTemplateListFragment).showAtLocation(mRootView, Gravity.BOTTOM, 0, 0)
    }
}
