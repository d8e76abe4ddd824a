/*
 * Stores three drafts whose last-but-one values arrive out of order and reads them back sorted by
 * Date, newest first. It then checks the newest one's fields and deletes one row. Clearing the
 * session between writing and reading ensures the query result comes from the stored rows.
 */
package com.jalvetec.business.data.dao

import com.jalvetec.business.data.DraftEntity
import com.jalvetec.framework.TestAppInject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoManagerTest {

    /** The local drafts as the draft list reads them: stored in SQLite, newest first, removable. */
    @Test
    fun draftsAreStoredListedNewestFirstAndDeleted() {
        TestAppInject.install()
        val dao = DaoManager.getInstance().session.draftEntityDao
        // Starting empty keeps rows from other runs out of the order checked below.
        dao.deleteAll()
        dao.insert(DraftEntity("a", "first", "/drafts/a.json", null, null, 1, false, 1000, 100))
        dao.insert(DraftEntity("b", "third", "/drafts/b.json", "res/b.png", "t-1", 2, true, 3000, 300))
        dao.insert(DraftEntity("c", "second", "/drafts/c.json", null, null, 1, false, 2000, 200))
        DaoManager.getInstance().clearSession()

        val drafts = dao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list()
        // Inserted as a, b, c, the rows come back as b, c, a, so the order comes from the sort and
        // not from insertion.
        assertEquals(listOf("b", "c", "a"), drafts.map { it.id })
        with(drafts[0]) {
            assertEquals("/drafts/b.json", templateJsonPath)
            assertEquals("t-1", templateId)
            assertEquals(2, styleId)
            assertTrue(isFromTemplate)
        }

        // drafts[1] is "c", so "b" and "a" remain in order.
        dao.delete(drafts[1])
        assertEquals(listOf("b", "a"), dao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list().map { it.id })
    }
}
