/*
 * Search screen for one material type, read from the launching intent, which sends a submitted
 * query to one of three result screens. init reads the type, wires the search bar through initUI,
 * and only for music and type 8 asks search_content for recommendations. A query from the keyboard
 * or from search_content goes through doSearch, which passes it to search_content and then starts
 * the matching screen. When a screen started for a result returns RESULT_OK, the field is cleared.
 * A MoreMaterialEvent arriving through the RxBus handler closes the screen.
 */
package com.jalvetec.smartoon.ui.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import com.jalvetec.business.data.rxevent.MoreMaterialEvent
import com.jalvetec.business.search.ISearchView
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.hideSoftKeyboard
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.BACKGROUND_IMG
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.MUSIC
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.PERSON_LOTTIE
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.PROP_IMG
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.SHAPE_IMAGE
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.TEXT_IMG
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.music.MusicLibraryActivity
import com.jalvetec.smartoon.ui.template.SearchResultTemplateActivity
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity<IBasePresenter>(),
    ISearchView {

    private val searchRequestCode = 1

    // Default used when the intent has no "search_type" extra; init overwrites it before anything
    // reads it.
    private var type: Int = BACKGROUND_IMG.materialType

    private val staticNames: SparseArray<String> by lazy {
        val array = SparseArray<String>()
        array.put(BACKGROUND_IMG.materialType, "create_background_result_delete")
        array.put(PERSON_LOTTIE.materialType, "create_figure_tab_more_search_delete")
        array.put(TEXT_IMG.materialType, "create_text_tab_more_search_delete")
        array.put(PROP_IMG.materialType, "create_props_tab_more_search_delete")
        array.put(SHAPE_IMAGE.materialType, "create_shapes_tab_more_search_delete")
        return@lazy array
    }

    override fun getResId(): Int {
        return R.layout.activity_search
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
        // Turned on together with the @Subscribe handler at the end of the class, which listens
        // for MoreMaterialEvent.
        activityConfig.setApplyRxBus(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        // Must be set before initUI, because the hint and the history key both depend on type.
        type = intent.getIntExtra("search_type", BACKGROUND_IMG.materialType)
        initUI()
        // Other types get no recommendation request and start with only their history.
        if (type == MUSIC.materialType || type == 8) {
            search_content.tryRequestRecommend(type)
        }
    }

    private fun initUI() {
        // type 8 is the template search
        if (type == 8) {
            search_bar_et.hint = getS(R.string.search_template_hint)
        }
        search_bar_et.requestFocus()
        click(search_back_img) {
            hideSoftKeyboard(search_bar_et)
            onBackPressed()
        }
        search_bar_et.setUpSearchEditFunction(search_bar_img) {}
        search_bar_et.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                // Blank input is ignored; other input is trimmed, so "  cat " searches for "cat".
                if (!search_bar_et.text.isBlank()) {
                    doSearch("${search_bar_et.text}".trim())
                }
            }
            // Returning false means the listener does not consume the action.
            return@setOnEditorActionListener false
        }
        click(search_bar_img) {
            search_bar_et.clearContent()
        }
        search_bar_layout.round(4f, ViewUtils.getColor(R.color.search_bg))
        search_bar_layout.apply {
            // Only the left padding changes, to 5dp; the other sides keep their current values.
            setPadding(5f.dip2px(), paddingTop, paddingRight, paddingBottom)
        }
        search_content.onSearch {
            doSearch(it)
        }
        // History is keyed by the type as a string, so each type keeps a separate history, for
        // example under "8".
        search_content.initHistory(type.toString())
    }
    
    private fun doSearch(s: String) {
        // Runs for every type before the navigation below.
        search_content.search(s)
        when(type) {
            8 -> {
                val intent = Intent(this, SearchResultTemplateActivity::class.java)
                intent.putExtras(bundleOf("search_keyword_key" to s))
                startActivityForResult(intent, searchRequestCode)
            }
            // Music starts its screen without a request code, so coming back never reaches the
            // clearing in onActivityResult.
            MUSIC.materialType -> {
                hideSoftKeyboard(search_bar_et)
                val intent = Intent(this, MusicLibraryActivity::class.java)
                intent.putExtras(bundleOf("search_keyword_key" to s))
                startActivity(intent)
            }
            else -> {
                // Unlike the other two branches, this one also passes the type, under "type_key".
                val intent = Intent(this, SearchResultActivity::class.java)
                intent.putExtras(bundleOf("search_keyword_key" to s, "type_key" to type))
                startActivityForResult(intent, searchRequestCode)
            }
        }
        // Both animation resources are 0, so the switch to the result screen has no transition
        // animation.
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from a screen launched here clears the query; a cancelled result keeps
        // the text.
        if (resultCode == Activity.RESULT_OK && requestCode == searchRequestCode) {
            search_bar_et.clearContent()
        }
    }

    @Subscribe
    fun handleMoreMaterialItemClick(event: MoreMaterialEvent) {
        // Closes the screen for any MoreMaterialEvent, whatever its contents.
        finish()
    }
}
