/*
 * A popup panel that shows tags recommended by the server, which the user can tap, and a short
 * list of recent searches kept in shared preferences. Tags arrive through tryRequestRecommend and
 * go into a flexbox list. Tapping a tag passes its name to the onSearch callback and then records
 * it with search. Call initHistory before anything reads historyList, because the lazy list loads
 * from whatever key is set at that moment. Pending requests are cleared when the view leaves the
 * window.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.edit

import com.google.android.flexbox.FlexboxLayoutManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.RecommendTag
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.dp2px
import com.jalvetec.smartoon.ui.common.setVisible
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import com.orhanobut.logger.Logger

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.item_recommend_tag.btn
import kotlinx.android.synthetic.main.popup_search_music.view.*

class SearchMusicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val SP_NAME = "music_search_history"
        private const val HISTORY = "history"
    }

    private val compositeDisposable = CompositeDisposable()

    private val service by lazy {
        RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.CommonApi::class.java)
    }

    private val sp by lazy {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    // This is read from preferences once, on first use. A missing or empty value gives an empty
    // list, and any other value is split on commas. After that, search works on this in-memory
    // copy.
    // SearchActivity keeps one history per search type (initHistory).
    private var historyKey = HISTORY

    // The key is read only on first access. If historyKey changes later, search writes to the new
    // key but keeps working on the list loaded before.
    private val historyList: ArrayList<String> by lazy {
        val str = sp.getString(historyKey, "")
        val list = if (str.isNullOrEmpty()) {
            listOf()
        } else {
            str.split(',')
        }
        val arrayList = ArrayList<String>()
        arrayList.addAll(list)
        arrayList
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.popup_search_music, this)
        minimumWidth = context.dp2px(200F)
    }

    /**
     * Tags of the search type load asynchronously. A failure is only logged, so the recommend list
     * stays without an adapter.
     */
    fun tryRequestRecommend(type: Int) {
        // The subscription goes into compositeDisposable so that onDetachedFromWindow can cancel
        // it.
        compositeDisposable += service.getRecommendTag(type).schedule().subscribe({
            updateTag(it)
        }, {
            Logger.e(it, "get tag failed")
        })
    }

    private var onSearch: (String) -> Unit = {}

    fun onSearch(action: (String) -> Unit) {
        onSearch = action
    }

    // Moves str to the front without keeping a duplicate and saves the list as one comma-joined
    // string. For example, [a, b] followed by a search for b gives [b, a].
    fun search(str: String) {
        if (historyList.contains(str)) {
            historyList.remove(str)
        }
        historyList.add(0, str)
        // keep at most 6 recent searches
        if (historyList.size > 6) {
            for (i in 6 until historyList.size) {
                historyList.removeAt(i)
            }
        }
        val builder = StringBuilder()
        historyList.forEach {
            builder.append(it).append(",")
        }
        // This drops the trailing comma: "b,a," becomes "b,a". The list is never empty here
        // because str was just added.
        builder.deleteCharAt(builder.lastIndex)
        val history = builder.toString()
        sp.edit {
            putString(historyKey, history)
        }
    }

    private fun updateTag(recommendTagList: List<RecommendTag>) {
        // Each call replaces both the layout manager and the adapter with ones built from the new
        // tags.
        rv_recommend.layoutManager = FlexboxLayoutManager(context)
        rv_recommend.adapter = SimpleAdapter(recommendTagList, R.layout.item_recommend_tag) { item, _ ->
            btn.text = item.name
        }.bindEvent { _ ->
            onClick(btn) {
                // The callback gets the tag name first, and only then does the name move to the
                // front of the history.
                onSearch.invoke(it.name)
                search(it.name)
            }
        }
    }

    fun initHistory(key: String) {
        // The key is appended to the base name, so the key music gives historymusic.
        historyKey = HISTORY + key
        showHistory(historyList)
    }

    private fun showHistory(list: List<String>) {
        // With no history, the title, the delete button and the list are hidden together.
        if (list.isEmpty()) {
            setVisible(false, tv_history, btn_del, rv_history)
        } else {
            setVisible(true, tv_history, btn_del, rv_history)
            rv_history.adapter = SimpleAdapter(list, { parent, _ ->
                TextView(parent.context)
            }, { item, _ ->
                (itemView as? TextView)?.text = item
            })
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // clear(), unlike dispose(), leaves the composite usable, so a later tryRequestRecommend
        // can subscribe again after the view is reattached.
        compositeDisposable.clear()
    }


}
