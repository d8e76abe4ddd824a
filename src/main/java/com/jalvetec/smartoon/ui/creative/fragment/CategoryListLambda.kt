/*
 * Builds a new list of material categories, one per element file type, passing each type's tabName
 * as the first constructor argument. A new ArrayList is created on every invoke, so a caller can
 * change the result without affecting later calls. The order of the add calls sets the order in
 * the list, from BACKGROUND_IMG at index 0 to COLLECT at index 9.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.MaterialCategoryModel

internal object CategoryListLambda :
    () -> java.util.ArrayList<MaterialCategoryModel> {
    override fun invoke(): java.util.ArrayList<MaterialCategoryModel> {
        // also returns the same list once the block has run, so the caller receives all ten
        // entries.
        return arrayListOf<MaterialCategoryModel>().also {
            // Only this entry passes true as the fourth constructor argument; the other nine pass
            // false. All ten pass true as the third.
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.BACKGROUND_IMG.tabName,
                    ValueOf.ElementFileType.BACKGROUND_IMG, true, true
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.PERSON_LOTTIE.tabName,
                    ValueOf.ElementFileType.PERSON_LOTTIE, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.TEXT_IMG.tabName,
                    ValueOf.ElementFileType.TEXT_IMG, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.PHOTO_FRAME_SVG.tabName,
                    ValueOf.ElementFileType.PHOTO_FRAME_SVG, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.PROP_IMG.tabName,
                    ValueOf.ElementFileType.PROP_IMG, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.PICTURE.tabName,
                    ValueOf.ElementFileType.PICTURE, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.GIF.tabName,
                    ValueOf.ElementFileType.GIF, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.SHAPE_IMAGE.tabName,
                    ValueOf.ElementFileType.SHAPE_IMAGE, true, false
                )
            )
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.IMAGE_IMAGE.tabName,
                    ValueOf.ElementFileType.IMAGE_IMAGE, true, false
                )
            )
            // Added last, so it sits at index 9.
            it.add(
                MaterialCategoryModel(
                    ValueOf.ElementFileType.COLLECT.tabName,
                    ValueOf.ElementFileType.COLLECT, true, false
                )
            )
        }
    }
}
