/*
 * Checks the draft store under Robolectric. A template model is made current through
 * SceneEntitySetMgr, turned into a draft by generate and written by ProjectMgr.insertOrUpdate
 * twice, the second time after a rename. The table is then read back. It must hold a single row
 * under the model's id with the later title and the style and template flag given to
 * setTemplateData. The row's JSON file must parse back to the same id, title and orientation.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.framework.TestAppInject
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.smartoon.ui.mine.parseJsonTemplateModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectMgrTest {

    /** A project saved as a draft is stored once under its id and reopens from its JSON as the same project. */
    @Test
    fun savedDraftReopensAsTheSameProjectAndSavingAgainUpdatesIt() {
        TestAppInject.install()
        // The DAO is a process-wide singleton: start from an empty table whatever ran before.
        DaoManager.getInstance().session.draftEntityDao.deleteAll()
        val model = TemplateModel("p-1", "My work", optimized = ValueOf.TemplateOptimized.vertical, resolution = Resolution(720f, 1280f))
        // The 3 and true passed here are what the stored row must give back as styleId and
        // isFromTemplate.
        SceneEntitySetMgr.setTemplateData(model, 3, true)

        assertTrue(ProjectMgr.insertOrUpdate(generate(model, ProjectStateEnum.DRAFTING)!!))
        model.title = "Renamed"
        // This save uses the same id as the first, so it must update the row: a second row would
        // fail the single-id check below.
        assertTrue(ProjectMgr.insertOrUpdate(generate(model, ProjectStateEnum.DRAFTING)!!))

        DaoManager.getInstance().clearSession()
        val drafts = DaoManager.getInstance().session.draftEntityDao.loadAll()
        assertEquals(listOf("p-1"), drafts.map { it.id })
        with(drafts[0]) {
            assertEquals("Renamed", title)
            assertEquals(3, styleId)
            assertTrue(isFromTemplate)
            val reopened = parseJsonTemplateModel(FileTools.getStringFromFile(templateJsonPath))!!
            assertEquals("p-1", reopened.id)
            assertEquals("Renamed", reopened.title)
            assertEquals(ValueOf.TemplateOptimized.vertical, reopened.optimized)
        }
    }
}
