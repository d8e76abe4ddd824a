/*
 * Supplies BaseMusicFragment with pages of media material from the element API's getMyMusic call,
 * passing the page index and music type 0.
 */
package com.jalvetec.smartoon.ui.creative.music

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Page

import io.reactivex.Observable

class CloudMusicFragment : BaseMusicFragment() {

    /**
     * Created on first use from the common Retrofit instance and then reused for every page
     * request.
     */
    private val elementApi: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java)
    }

    // pageNum is not forwarded; the API's default is used for the second parameter
    override fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<MediaMaterial>> =
            elementApi.getMyMusic(pageIndex, musicType = 0)

    companion object {
        fun newInstance() = CloudMusicFragment()
    }
}
