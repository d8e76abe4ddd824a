package com.jalvetec.smartoon.ui.search

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.fragment.MoreMaterialActivity

/**
 * The materials of one type (type_key) found for search_keyword_key, one tab per style; tapping the
 * search field goes back to SearchActivity for a new search.
 */
class SearchResultActivity : MoreMaterialActivity() {

    override fun init(bundle: Bundle?) {
        super.init(bundle)
        findViewById<ImageView>(R.id.material_upload_img).setVisible(false)
        findViewById<TextView>(R.id.more_tab_cancel_tv).setVisible(true)
        findViewById<ImageView>(R.id.more_material_back_img).setVisible(false)
        val searchEt = findViewById<EditText>(R.id.search_et)
        searchEt.setUpSearchEditFunction(findViewById(R.id.more_search_img)) {
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }
        searchEt.setText(getKeyWord())
        searchEt.setSelection(getKeyWord().length)
    }

    override fun doSearch() {
        setResult(Activity.RESULT_OK)
        onBackPressed()
    }

    override fun getKeyWord(): String = intent.getStringExtra("search_keyword_key") ?: ""

    override fun onPause() {
        overridePendingTransition(0, 0)
        super.onPause()
    }
}
