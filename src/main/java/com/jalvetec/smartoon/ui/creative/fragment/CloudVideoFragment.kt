package com.jalvetec.smartoon.ui.creative.fragment

import androidx.recyclerview.widget.GridLayoutManager
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.VideoMaterial
import com.jalvetec.laihuabase.model.durationStr
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_cloud_file.*
import kotlinx.android.synthetic.main.item_mgr_pic.*

/**
 * The user's uploaded videos (CloudFileActivity); a tap hands the video back to UpLoadFragment.
 */
class CloudVideoFragment : BasePageFragment<VideoMaterial>() {

    private val elementApi: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java)
    }

    override fun getResId(): Int = R.layout.fragment_cloud_file

    override fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<VideoMaterial>> =
            elementApi.getMyVideo(pageIndex, pageNum)

    override fun initView(data: List<VideoMaterial>) {
        rv.layoutManager = GridLayoutManager(context, 3)
        rv.adapter = SimpleAdapter(data, R.layout.item_mgr_pic) { material, _ ->
            loadImage(this@CloudVideoFragment, material.thumbnailUrl, item_mgr_cover, R.drawable.ic_placeholder)
            item_mgr_time.text = material.durationStr()
            item_mgr_time.setVisible(true)
        }.bindEvent { onClick(itemView) { chooseMaterial(it) } }
    }
}
