/*
 * Lists music materials page by page, either for one category or for a keyword search, and picks
 * the server call from its fragment arguments. Each instance comes from one of the two newInstance
 * factories, which stores exactly one of the two keys. The lazy fields read those arguments on
 * first use. Both calls pass the shared style id from SceneEntitySetMgr.
 */
package com.jalvetec.smartoon.ui.creative.music

import androidx.core.os.bundleOf
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Page
import io.reactivex.Observable

class MusicFragment : BaseMusicFragment() {

    private val category: Category? by lazy {
        // arguments!! throws when the fragment was built without a bundle, so the factories are
        // the required way in.
        arguments!!.getSerializable(KEY_CATEGORY) as Category?
    }

    private val keyWord: String? by lazy {
        arguments!!.getString(KEY_WORD)
    }

    private val elementApi: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java)
    }

    override fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<MediaMaterial>> {
        // Category listing is chosen only when there is no non-blank keyword. Otherwise it
        // searches with the keyword, for example with "" when neither key was set.
        return if (keyWord.isNullOrBlank() && category != null) {
            elementApi.getMusic(category!!.id, SceneEntitySetMgr.styleId, pageIndex, pageNum)
        } else {
            elementApi.getMusic(pageIndex, pageNum, keyWord.orEmpty(), SceneEntitySetMgr.styleId)
        }
    }

    companion object {

        private const val KEY_CATEGORY = "category"
        private const val KEY_WORD = "keyword"

        fun newInstance(category: Category): MusicFragment {
            val bundle = bundleOf(KEY_CATEGORY to category)
            val fragment = MusicFragment()
            fragment.arguments = bundle
            return fragment
        }

        fun newInstance(keyWord: String): MusicFragment {
            val bundle = bundleOf(KEY_WORD to keyWord)
            val fragment = MusicFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
