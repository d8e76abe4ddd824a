/*
 * Shows one collected element as a grid cell in the collection screen. A single tap posts a
 * CollectClick with the item and its position. A double tap sends a request to remove the item
 * from the collection. On success it posts a CollectDouble and passes the position to
 * cancelCollect so the owner can drop the row; on failure it shows a toast. Background images are
 * drawn dimmed and disabled, and each cell shows the collection marker.
 */
package com.jalvetec.smartoon.ui.creative.collect

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.CollectClick
import com.jalvetec.business.data.rxevent.CollectDouble
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatItem
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.util.collectionRequest

class CollectItem(private val mPresenter: BasePresenter,
                  private val isExactlyWidth: Boolean,
                  cancelCollect:(Int) -> Unit = {}
) : AcrobatItem<TemplateData>() {
    init {
        setClick { d, i ->
            RxBus.getDefault().post(CollectClick(d, i))
        }
        setDoubleTap { t, u ->
            val disposable = collectionRequest(LhStringUtils.parseInt(t.materialType), t.id, true, {
                RxBus.getDefault().post(CollectDouble(t, u))
                cancelCollect(u)
            }, {
                toastS(R.string.cancel_collect_failed)
            })
            // The presenter keeps the request's subscription.
            mPresenter.addDisposable(disposable)
        }
    }

    override fun getResId(): Int {
        return R.layout.item_element
    }


    override fun isMeetData(d: TemplateData, pos: Int): Boolean {
        // The collection list has no other kind of row, so this item takes every one.
        return true
    }


    override fun showItem(d: TemplateData, pos: Int, view: View) {
            // materialType is a string here, so the enum's numeric type is turned into text before
            // comparing. Rows are reused, so both branches set enabled and alpha; otherwise a
            // reused cell could stay dimmed.
            if (d.materialType == ValueOf.ElementFileType.BACKGROUND_IMG.materialType.toString()) {
                view.isEnabled = false
                view.alpha = 0.3f
                view.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                view.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.FIT_CENTER
                view.isEnabled = true
                view.alpha = 1.0f
            }
            view.findViewById<ImageView>(R.id.image).scaleType =
                if (d.materialType == ValueOf.ElementFileType.BACKGROUND_IMG.materialType.toString()){
                    ImageView.ScaleType.CENTER_CROP
                } else {
                    ImageView.ScaleType.FIT_CENTER
                }

            view.context.loadImage(d.thumbnailUrl, view.findViewById(R.id.image),R.drawable.ic_placeholder, R.drawable.ic_placeholder)
    }

    override fun onViewCreate(parent: ViewGroup, view: View, viewHolder: AcrobatAdapter.AcroViewHolder<TemplateData>) {
        super.onViewCreate(parent, view, viewHolder)
            // Set once when the view is created, because every row in this list is a collected
            // item.
            view.findViewById<ImageView>(R.id.iv_material_collection).setVisible(true)
    }


}
