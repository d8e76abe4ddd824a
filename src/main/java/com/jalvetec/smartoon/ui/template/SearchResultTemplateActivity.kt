/*
 * Shows template search results for the keyword passed in the "search_keyword_key" extra, inside
 * the tabbed screen from AbsMoreTabActivity. init switches the header into search mode. Tapping
 * the field, or the callback given to setUpSearchEditFunction, ends the screen with RESULT_OK.
 * bindData then fills the pager with a single TemplateListFragment, which receives the keyword
 * under "template_search_key".
 */
package com.jalvetec.smartoon.ui.template

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.function.click
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsMoreTabActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.search.setUpSearchEditFunction

class SearchResultTemplateActivity: AbsMoreTabActivity() {
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)

        // With only one page the tab strip is hidden, and the cancel text takes the place of the
        // back arrow.
        findViewById<TabLayout>(R.id.material_tab).setVisible(false)
        findViewById<TextView>(R.id.more_tab_cancel_tv).setVisible(true)
        findViewById<ImageView>(R.id.more_material_back_img).setVisible(false)
        val searchEt = findViewById<EditText>(R.id.search_et)
        searchEt.setUpSearchEditFunction(findViewById<ImageView>(R.id.more_search_img)) {
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }

        searchEt.isCursorVisible = true
        searchEt.setText(getKeyWord())
        // Puts the cursor after the last character of the prefilled keyword; for example, "cat"
        // gives selection 3.
        searchEt.setSelection(getKeyWord().length)
        // Tapping the field closes this screen with RESULT_OK, the same as the search callback
        // above.
        searchEt.click {
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }
    }

    private fun getKeyWord(): String{
        // Falls back to an empty string when the extra is absent, so setText and setSelection(0)
        // still work.
        return intent.getStringExtra("search_keyword_key")?.toString() ?: ""
    }

    override fun onPause() {
        // Zero resource ids mean no transition animation when this screen pauses.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    override fun bindData(savedInstanceState: Bundle?) {
        // The single empty title makes the loop below run once, which gives exactly one page.
        val title = arrayListOf("")
        val dataList = ArrayList<Bundle>()
        val clazz = ArrayList<Class<*>>()
        title.forEach { _ ->
            dataList.add(bundleOf("template_search_key" to getKeyWord()))
            clazz.add(TemplateListFragment::class.java)
        }
        val materialViewpager = findViewById<ViewPager>(R.id.material_viewpager)
        materialViewpager.adapter = ViewPagerAdapter(supportFragmentManager, title, clazz, dataList)
        findViewById<TabLayout>(R.id.material_tab).setupWithViewPager(materialViewpager)
    }
}
