package com.jalvetec.smartoon.ui.creative.music

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.CommonFragmentPagerAdapter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsMoreTabActivity
import com.jalvetec.smartoon.utils.gotoSearch

/**
 * The online music library: a page of music per category of the current style, or one page of the
 * results for the keyword a search passed in. Choosing a music finishes it with RESULT_OK.
 */
class MusicLibraryActivity : AbsMoreTabActivity() {

    override fun bindData(savedInstanceState: Bundle?) {
        val keyword = intent.getStringExtra("search_keyword_key")
        if (!keyword.isNullOrBlank()) {
            showPages(listOf(keyword)) { MusicFragment.newInstance(keyword) }
            return
        }
        val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
            .getCategory(ValueOf.ElementFileType.MUSIC.materialType, SceneEntitySetMgr.styleId)
            .schedule()
            .subscribe({ categories ->
                showPages(categories.map { it.name }) { MusicFragment.newInstance(categories[it]) }
            }, { it.printStackTrace() })
        mPresenter.addDisposable(disposable)
    }

    private fun showPages(titles: List<String>, page: (Int) -> MusicFragment) {
        val viewPager = findViewById<ViewPager>(R.id.material_viewpager)
        viewPager.adapter = CommonFragmentPagerAdapter(supportFragmentManager, titles, page)
        findViewById<TabLayout>(R.id.material_tab).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            setupWithViewPager(viewPager)
        }
    }

    override fun doSearch() {
        gotoSearch(ValueOf.ElementFileType.MUSIC.materialType)
    }

    override fun onDestroy() {
        super.onDestroy()
        MusicManager.release()
    }
}
