/*
 * Handles a tap by logging an analytics event, then opening the gallery picker for images with
 * fixed-ratio cropping and compression. The picker returns its result to the activity under
 * request code 189.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.statics.eventU

class NoMoreDataChooseClick(private val binder: NoMoreDataBinder) : (PublishActivity.Item) -> Unit {
    override fun invoke(it: PublishActivity.Item) {
        eventU("export_uppload_photos")
        // Crop ratio follows the template orientation
        val ratioX = if (SceneEntitySetMgr.mTemplateModel.optimized != ValueOf.TemplateOptimized.vertical) 16 else 9
        val ratioY = if (SceneEntitySetMgr.mTemplateModel.optimized != ValueOf.TemplateOptimized.vertical) 9 else 16
        // With free-style cropping off, the crop box stays at that ratio. The picked image is
        // compressed at grade 4 to at most 512 KB, with its width and height bounds taken from the
        // phone-size helpers.
        PictureSelector
                .create(binder.activity)
                .openGallery(PictureMimeType.ofImage())
                .freeStyleCropEnabled(false)
                .isShowOverlay(true)
                .isShowCrop(false)
                .withAspectRatio(ratioX, ratioY)
                .compress(true)
                .compressGrade(4)
                .compressMaxKB(512)
                .compressWH(ViewUtils.computeDistanceWithPhoneWidth(2, 1),
                        ViewUtils.computeDistanceWithPhoneHeight(2, 1))
                .forResult(189)
    }
}
