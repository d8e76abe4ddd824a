/*
 * Shows poster background images fetched from the element API for the orientation given in the
 * "direction" argument, and hands the tapped one back to the calling activity. getObservable
 * builds the request, loadDataCallback refills the one datas list that getAdapter's SimpleAdapter
 * reads, and the click handler sets the result and finishes the activity. Load-more is switched
 * off, so every load replaces the whole list.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import io.reactivex.Observable

class SharePosterFragment : BaseListFragment<SimpleAdapter<TemplateData>, ArrayList<TemplateData>>(){

    private val datas = ArrayList<TemplateData>()
    private var adapter: SimpleAdapter<TemplateData>? = null

    /**
     * Read once from the arguments on first use; it is null when the fragment has no arguments,
     * and Bundle.getInt gives 0 when the key is missing.
     */
    val direction: Int? by lazy {
        arguments?.getInt("direction")
    }

    override fun getAdapter(): SimpleAdapter<TemplateData> {
        adapter = SimpleAdapter(datas, R.layout.item_share_poster) { item, _ ->
            val iv = containerView.findViewById<ImageView>(R.id.iv_poster)
            val params = iv.layoutParams as ConstraintLayout.LayoutParams
            if(direction == ValueOf.TemplateOptimized.Orientation.Vertical.value){
                // In ConstraintLayout, the "W," prefix makes the width follow the height at a
                // 392:750 width-to-height ratio.
                params.dimensionRatio= "W,392:750"
            }
            // Rows are recycled, so the margin is reset to 0 on non-last rows; otherwise a view
            // that once held the last item would keep the 13dp gap.
            if(adapterPosition == datas.size - 1){
                params.bottomMargin = dip2px(13f)
            }else{
                params.bottomMargin = 0
            }

            val ivPoster = containerView.findViewById<ImageView>(R.id.iv_poster)
            ivPoster.round(6f)

            val ivLayout = containerView.findViewById<ImageView>(R.id.iv_poster)
            ivLayout.elevation = 1f

            loadImage(context
                , item.url
                , containerView.findViewById<ImageView>(R.id.iv_poster)
                , R.drawable.template_placeholder
                , R.drawable.template_placeholder)
        }.bindEvent {
            val iv = containerView.findViewById<ImageView>(R.id.iv_poster)
            this.onClick(iv){
                // hand the chosen poster back to the calling screen
                val intent = Intent().apply {
                    // The caller reads the image URL from "path" and the fixed value 0 from
                    // "type".
                    putExtra("path", it.url)
                    putExtra("type", 0)
                }
                this@SharePosterFragment.activity?.setResult(Activity.RESULT_OK, intent)
                this@SharePosterFragment.activity?.finish()
            }
        }
        // The adapter was assigned a few lines above, so the non-null assertion holds here.
        return adapter!!
    }


    override fun initBaseListFragmentConfig(config: BaseListFragmentConfig) {
        super.initBaseListFragmentConfig(config)
        // With load-more off, each request fetches the full list at once.
        config.enableLoadMode = false
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<ArrayList<TemplateData>> {
        val params = HashMap<String, Any>()
        params["type"] = ValueOf.ElementFileType.BACKGROUND_IMG.materialType.toString()
        params["bgType"] = "1"
        // A null direction is sent as the text "null".
        params["direction"] = direction.toString()
        return RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ElementApi::class.java)
                .getElement(params)
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: ArrayList<TemplateData>, hasMore: Boolean) {
        // The list is changed in place because the adapter keeps this same ArrayList; assigning a
        // new list would leave the adapter showing the old one.
        datas.clear()
        datas.addAll(data)
        adapter?.run {
            notifyDataSetChanged()
        }
    }
    

}
