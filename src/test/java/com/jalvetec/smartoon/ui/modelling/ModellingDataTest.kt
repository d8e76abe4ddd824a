/*
 * Checks the character builder's data without its screens: the part lists that
 * ModellingListPresenter loads from the asset, and the saved character that ModellingDataMgr reads
 * from storage. The first test drives the presenter through its view callback for each sex and
 * part type. It then opens each item's thumbnail and still image from assets, so a missing file
 * fails by exception. The second test writes modelling.json itself under StorageConstants.GIF and
 * expects the manager to report the file and parse it back to an equal value.
 */
package com.jalvetec.smartoon.ui.modelling

import com.google.gson.Gson
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.SexType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModellingDataTest {

    /** Every part tab of both sexes lists parts from modelling.json whose images the editor can draw. */
    @Test
    fun partListsComeFromTheAssetWithTheirImages() {
        val app = RuntimeEnvironment.getApplication()
        var loaded: List<ModellingPartData> = emptyList()
        // Only the success callback writes loaded. loaded is reset before each call, so if the
        // callback has not arrived when loadData returns, the list is empty and the test fails.
        val presenter = ModellingListPresenter(app, object : ModellingListPresenter.ModellingListView {
            override fun loadDataSuccess(data: List<ModellingPartData>) { loaded = data }
            override fun loadDataFailure(throwable: Throwable) {}
        })
        for (sex in listOf(SexType.MALE, SexType.FEMALE)) {
            // Asset folders are named after the sex: male or female.
            val dir = if (sex == SexType.MALE) "male" else "female"
            for (part in ModellingPartType.values()) {
                loaded = emptyList()
                presenter.loadData(sex, part)
                assertTrue("$sex $part", loaded.isNotEmpty())
                for (item in loaded) {
                    assertEquals(part.partName, item.partName)
                    assertEquals(sex.value, item.sex)
                    // open throws when the asset is absent, so opening and closing the file is the
                    // existence check.
                    app.assets.open("modelling/$dir/thumbnail/${item.partName}/${item.fileName}.png").close()
                    // Hair stills carry a _0 suffix. A hair item with file name 1 is
                    // static/<partName>/1_0.png, while any other part is just 1.png.
                    val still = if (part == ModellingPartType.HAIR) "_0.png" else ".png"
                    app.assets.open("modelling/$dir/static/${item.partName}/${item.fileName}$still").close()
                }
            }
        }
    }

    /** A rendered character is saved as modelling.json and read back when the editor reopens. */
    @Test
    fun savedCharacterIsReadBack() {
        // Deleting first means both checks start from nothing: with no file, existModellingData is
        // false and modellingData is null.
        File(StorageConstants.GIF, "modelling.json").delete()
        assertFalse(ModellingDataMgr.existModellingData())
        assertNull(ModellingDataMgr.modellingData)

        // The two parts differ in part, file name and last value, so the comparison below covers
        // each of these fields through JSON.
        val parts = listOf(ModellingPartData(SexType.FEMALE.value, ModellingPartType.HAIR.partName, "1", 0),
            ModellingPartData(SexType.FEMALE.value, ModellingPartType.FACE.partName, "0", 2))
        // The folder may not exist yet, so it is made before the write; the JSON is Gson's form of
        // the module that is compared at the end.
        File(StorageConstants.GIF).mkdirs()
        FileTools.saveToFile(Gson().toJson(ModellingModule(SexType.FEMALE.value, parts)), StorageConstants.GIF + File.separator + "modelling.json")

        assertTrue(ModellingDataMgr.existModellingData())
        // The value read back must equal the module that was written.
        assertEquals(ModellingModule(SexType.FEMALE.value, parts), ModellingDataMgr.modellingData)
    }
}
