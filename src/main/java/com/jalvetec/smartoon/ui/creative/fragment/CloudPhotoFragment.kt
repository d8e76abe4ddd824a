package com.jalvetec.smartoon.ui.creative.fragment

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.PictureMaterial
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_cloud_file.*
import kotlinx.android.synthetic.main.item_mgr_pic.*
import java.io.Serializable

/**
 * The user's uploaded pictures (CloudFileActivity); a tap hands the picture back to UpLoadFragment.
 */
class CloudPhotoFragment : BasePageFragment<PictureMaterial>() {

    private val elementApi: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java)
    }

    override fun getResId(): Int = R.layout.fragment_cloud_file

    override fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<PictureMaterial>> =
            elementApi.getMyPicture(pageIndex, pageNum)

    override fun initView(data: List<PictureMaterial>) {
        rv.layoutManager = GridLayoutManager(context, 3)
        rv.adapter = SimpleAdapter(data, R.layout.item_mgr_pic) { material, _ ->
            val isGif = material.url.toLowerCase().endsWith("gif")
            loadImage(this@CloudPhotoFragment, if (isGif) material.url else material.thumbnailUrl, item_mgr_cover, R.drawable.ic_placeholder)
            item_mgr_isGif.setVisible(isGif)
        }.bindEvent { onClick(itemView) { chooseMaterial(it) } }
    }
}

/**
 * Ends CloudFileActivity with the chosen cloud material as its result.
 */
internal fun BasePageFragment<*>.chooseMaterial(material: Serializable) {
    activity?.run {
        setResult(Activity.RESULT_OK, Intent().putExtra(UpLoadFragment.EXTRA_MATERIAL, material))
        finish()
    }
}
