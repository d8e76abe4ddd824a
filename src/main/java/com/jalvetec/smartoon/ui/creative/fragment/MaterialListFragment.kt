/*
 * Shows a paged grid of materials from the element API and lets the user pick an item or toggle it
 * as a favourite. The presenter from onCreateLoadPresenter reads the type, style and keyword
 * arguments and requests pages of 30. For the person-lottie type it also puts locally parsed model
 * entries at the front of the first page. The adapter picks one of two item bindings by isGif, and
 * both send clicks to doOnClick. The item, sizing and column callbacks all read typeId, which
 * keeps its default until onCreateLoadPresenter assigns it.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.ArrayMap
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.isCollection
import com.jalvetec.business.data.rxevent.CollectListRefreshEvent
import com.jalvetec.business.data.rxevent.CollectStateEvent
import com.jalvetec.business.data.rxevent.MoreMaterialEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.JsonUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.BACKGROUND_IMG
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.BACKGROUND_VIDEO
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.MODELLING
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType.PERSON_LOTTIE
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.imageloader.LhCoverTransformation
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.person.sModellingJson
import com.jalvetec.smartoon.ui.creative.util.baseMaterialParamMap
import com.jalvetec.smartoon.ui.creative.util.collectionRequest
import com.jalvetec.smartoon.ui.creative.util.handleElementPost
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip

class MaterialListFragment:AbsRefreshFragment<TemplateData>() {
    /**
     * Material type that drives request parameters, cover ratios, column count and the
     * person-lottie insertion; defaults to background images when no argument is given.
     */
    private var typeId: Int = ValueOf.ElementFileType.BACKGROUND_IMG.materialType

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        classicsFooter.setIsNotFinished(false)
        // Adds 10dp of spacing between grid cells, converted to pixels for the current screen
        // density.
        recyclerView.addItemDecoration(DividerGrid(dip2px(10f), true))
    }

    override fun getAdapter(): AcrobatAdapter<TemplateData> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_material_list)
                showItem { data, position, itemView ->
                    loadImage(context, data.thumbnailUrl, itemView.findViewById<ImageView>(R.id.item_material_cover_img)) {
                        // For background images in a vertical scene, the cover is cropped to a
                        // 9:16 ratio to match the cell shape set in onViewCreate.
                        if (typeId== BACKGROUND_IMG.materialType && SceneEntitySetMgr.isVertical()) {
                            it.transform(LhCoverTransformation(if (SceneEntitySetMgr.isVertical()) 9f/16f else 16f/9f))
                        }
                        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, which cuts
                        // memory for the many thumbnails in the grid.
                        it.format(DecodeFormat.PREFER_RGB_565)
                        it.error(ColorDrawable("#faf9ff".parseColor()))
                    }
                    // With a null fileType, neither the video badge nor the name label is touched.
                    // Otherwise the badge shows only for background videos, and the title only for
                    // person-lottie items.
                    data.fileType?.let {
                        itemView.findViewById<ImageView>(R.id.item_material_type_img)
                            .setVisible(it == BACKGROUND_VIDEO.type)
                        if (it == PERSON_LOTTIE.type) {
                            itemView.findViewById<TextView>(R.id.tv_name).setVisible(true)
                            itemView.findViewById<TextView>(R.id.tv_name).text = data.title
                        }
                    }
                    // Both branches set the VIP badge, so a recycled cell never keeps a stale
                    // badge from an earlier paid item.
                    if (data.payType > 0) {
                        itemView.findViewById<ImageView>(R.id.iv_vip).setVisible(true)
                    }
                    else {
                        itemView.findViewById<ImageView>(R.id.iv_vip).setVisible(false)
                    }
                    // The favourite marker depends only on whether favorites is non-null.
                    itemView.findViewById<ImageView>(R.id.item_material_collection_img)
                        .setVisible(data.favorites != null)

                }
                // Partial rebind used by the double-tap handler's notifyItemChanged(position, 1):
                // it refreshes only the favourite marker and does not reload the cover image.
                showItemPayload { data, position, itemView, payloads ->
                    itemView.findViewById<ImageView>(R.id.item_material_collection_img)
                        .setVisible(data.favorites != null)
                }
                // Sets the cover's aspect ratio when the cell view is created. Background images
                // get 9:16 or 16:9 depending on scene orientation, and every other type is square.
                onViewCreate { parent, view, vh->
                    val imageView = view.findViewById<ImageView>(R.id.item_material_cover_img)
                    val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                    if (typeId == BACKGROUND_IMG.materialType) {
                        layoutParams.dimensionRatio = if (SceneEntitySetMgr.isVertical()) "9:16" else "16:9"
                    } else {
                        layoutParams.dimensionRatio = "1:1"
                    }
                    view.findViewById<ImageView>(R.id.item_material_cover_img).layoutParams = layoutParams
                }
                onClick { data, position ->
                    doOnClick(data,position)
                }
                // Double tap toggles the favourite. The current state goes to collectionRequest,
                // and only on success is the item flipped locally, events posted and the cell
                // partly rebound. A failure only shows a toast.
                onDoubleTap { data, position ->
                    val disposable = collectionRequest(typeId, data.id, data.isCollection(), {
                        // A placeholder Any() is enough here, because the marker binding checks
                        // only for null versus non-null.
                        data.favorites = if(data.isCollection()) null else Any()
                        RxBus.getDefault().post(CollectListRefreshEvent())
                        // The event carries the material type parsed from its string form into an
                        // Int.
                        RxBus.getDefault().post(CollectStateEvent(data, LhStringUtils.parseInt(data.materialType)))
                        rAdapter.notifyItemChanged(position, 1)
                    }, {
                        ToastUtils.show(R.string.collect_failure)
                    })
                    // Registers the request with the presenter so it is tracked together with the
                    // presenter's other work.
                    mPresenter.addDisposable(disposable)
                }
                // This binding takes every non-GIF item. GIF items, including the locally built
                // model entries, use the second binding.
                isMeetData { data, position ->
                    !data.isGif
                }
            }
            itemDSL {
                resId(R.layout.item_material_list)
                isMeetData { data, position ->
                    data.isGif
                }
                showItem { data, position, itemView ->
                    itemView.findViewById<TextView>(R.id.tv_name).setVisible(true)
                    itemView.findViewById<TextView>(R.id.tv_name).text = data.title
                    // asBitmap makes Glide decode a single static frame, so GIF entries appear as
                    // still images with a placeholder on error.
                    Glide.with(this@MaterialListFragment)
                        .asBitmap()
                        .load(data.url.realUrl())
                        .apply(RequestOptions().error(R.drawable.ic_placeholder))
                        .into(itemView.findViewById<ImageView>(R.id.item_material_cover_img))
                }
                // GIF cells are always square, whatever the material type.
                onViewCreate { parent, view, vh->
                    val imageView = view.findViewById<ImageView>(R.id.item_material_cover_img)
                    val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.dimensionRatio = "1:1"
                    view.findViewById<ImageView>(R.id.item_material_cover_img).layoutParams =
                        layoutParams
                }
                onClick { data, position ->
                    doOnClick(data,position)
                }

            }
        })
    }

    override fun getLayoutManager(): GridLayoutManager {
        // Landscape background images use 2 columns; every other case, including vertical
        // background images, uses 3.
        return GridLayoutManager(context, if (typeId== BACKGROUND_IMG.materialType && !SceneEntitySetMgr.isVertical()) 2 else 3)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<TemplateData> {

        // Falls back to background images both when the key is missing and when arguments is null.
        typeId = arguments?.getInt("type_key", BACKGROUND_IMG.materialType)?:BACKGROUND_IMG.materialType
        val styleId = arguments?.getInt("style_bundle_key", 0)?:0
        val keyword = arguments?.getString("search_keyword_key", "")?:""
        return object : SimpleLoadPresenter<TemplateData>(this){
            override fun getApiDataSrc(
                isForceNet: Boolean,
                isLoadMore: Boolean
            ): DataBuilder<ResultData<ArrayList<TemplateData>>> {
                // The page size sent to the server is the fixed 30 from numDataOfPage, whose
                // setter ignores its argument, so that value cannot be changed.
                val params = baseMaterialParamMap(typeId,numDataOfPage, getPageIndex(isLoadMore),styleId)
                // The keyword is always added to the request, even when no keyword argument was
                // passed.
                params["keyword"] = keyword
                return RetrofitMgr.getCommonRetrofit()
                    .create(JalveTecApi.ElementApi::class.java)
                    .getElementList(params).setCheckEmpty(true)
            }

            override fun handleDataBeforeShow(
                pageData: ResultData<ArrayList<TemplateData>>,
                isByForceUpdate: Boolean,
                isLoadMore: Boolean
            ) {
                // The base handling runs first, so the model entries are added to the page data
                // after it.
                super.handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
                if (typeId == PERSON_LOTTIE.materialType) {
                    val materialList = ArrayList<TemplateData>()
                    // If parsing yields null, materialList stays empty and the page is left
                    // unchanged.
                    val modelMap: ArrayMap<String, String>? = JsonUtils.parseJsonMap(sModellingJson)
                    modelMap?.let {
                        for (it in it.entries) {
                            // Each map entry becomes a free GIF-style item: the value is its URL
                            // and the key, passed through getReal, is its title. The isGif flag
                            // routes it to the second item binding.
                            val entry = TemplateData()
                            entry.url = it.value
                            entry.payType = 0
                            entry.isGif = true
                            entry.title = it.key.getReal()
                            entry.fileType = MODELLING.type
                            materialList.add(entry)
                        }
                    }
                    if (materialList.isValid() && !isLoadMore){
                        // The entries are inserted at index 0 of the first page only, so
                        // load-more pages do not repeat them.
                        pageData.data.addAll(0, materialList)
                    }
                }
            }

            override var numDataOfPage: Int
                get() = 30
                set(value) {}
        }
    }

    /**
     * Paid items (payType > 0) go through the VIP gate, and the element is posted only in its ok
     * callback. Free items are posted at once. Either way the element is sent with typeId as a
     * string, followed by a MoreMaterialEvent.
     */
    fun doOnClick(data:TemplateData,position:Int){
        if (data.payType > 0)
            doActionWithVip(
                VIPMgr.FEATURE.FEATURE_MATERIAL,
                ValueOf.VipRequestCode.MATERIAL_LIST,
                childFragmentManager,
                "MaterialList",
                "编辑器画布",
                ok = {
                    handleElementPost(typeId.toString(), data)
                    RxBus.getDefault().post(MoreMaterialEvent())
                }
            )
        else{
            // Same two steps as the VIP ok callback, so paid and free selections have the same
            // effect once allowed.
            handleElementPost(typeId.toString(), data)
            RxBus.getDefault().post(MoreMaterialEvent())
        }
    }
}
