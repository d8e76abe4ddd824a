package com.jalvetec.smartoon.ui.search

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * The search box: clearImg shows only while there is text, and the keyboard's search key runs onSearch.
 */
fun EditText.setUpSearchEditFunction(clearImg: ImageView, onSearch: () -> Unit) {
    clearImg.setVisible(text.isNotEmpty())
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            clearImg.setVisible(!s.isNullOrEmpty())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onSearch()
            true
        } else false
    }
}
