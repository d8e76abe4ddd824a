/*
 * Builds a tabbed screen with one template list per home category, loaded from the server when
 * data is bound. Tab titles, fragment classes and argument bundles are built as parallel lists
 * with matching indices and handed to the view pager adapter. The tab layout is then linked to the
 * pager, and the tab given in the intent is selected. The upload button from the shared tab layout
 * is hidden, and search opens the common search screen.
 */
package com.jalvetec.smartoon.ui.template

import android.os.Bundle
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsMoreTabActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.gotoSearch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

const val TEMPLATE_ID_KEY = "templateId"
/**
 * Intent extra holding the tab index to open; it defaults to 0.
 */
const val TEMPLATE_INDEX_KEY = "index"

/**
 * Every template category as a tab of its templates, opened on the section at TEMPLATE_INDEX_KEY.
 */
class MoreTemplateActivity : AbsMoreTabActivity() {

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The shared tab activity layout has an upload button that this screen does not use.
        findViewById<ImageView>(R.id.material_upload_img).setVisible(false)
    }

    override fun bindData(savedInstanceState: Bundle?) {
        // Categories are fetched on the IO scheduler, and the views are built on the main thread.
        val disposable = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java)
                .getHomeCategory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ categories ->
                    val titles = ArrayList(categories.map { it.name })
                    // Each tab's fragment receives its category id under "template_category".
                    val params = ArrayList(categories.map { bundleOf("template_category" to it.id) })
                    // Every tab uses the same fragment class; only the bundle differs between
                    // tabs.
                    val fragments = ArrayList<Class<*>>(categories.map { TemplateListFragment::class.java })
                    val viewPager = findViewById<ViewPager>(R.id.material_viewpager)
                    viewPager.adapter = ViewPagerAdapter(supportFragmentManager, titles, fragments, params)
                    findViewById<TabLayout>(R.id.material_tab).apply {
                        tabMode = TabLayout.MODE_SCROLLABLE
                        setupWithViewPager(viewPager)
                    }
                    // Selection runs only after the pager has an adapter and the tabs are linked,
                    // so the index refers to an existing tab.
                    chooseItem(intent.getIntExtra(TEMPLATE_INDEX_KEY, 0))
                }, {
                    // On failure no tabs are created and only a toast is shown.
                    ToastUtils.show("Loading data failed")
                })
        // Registered with the presenter so the request can be disposed along with it.
        mPresenter.addDisposable(disposable)
    }

    override fun doSearch() {
        gotoSearch(8)
    }
}
