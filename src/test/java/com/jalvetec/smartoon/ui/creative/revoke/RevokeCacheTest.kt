/*
 * Plain JUnit tests of RevokeCache, a global undo and redo store kept per scene; clear runs after
 * each test because its state outlives the test.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RevokeCacheTest {

    @After
    fun clear() = RevokeCache.clear()

    /**
     * The step's data carries n, so the order of undone steps can be read back.
     */
    private fun step(n: Int) = RevokeInfo(RevokeType.INSERT, n)

    /** Undo takes the newest step of the scene, redo gives it back; each scene keeps its own history. */
    @Test
    fun undoAndRedoByScene() {
        (1..3).forEach { RevokeCache.addRevoke("scene-a", step(it)) }
        RevokeCache.addRevoke("scene-b", step(9))

        assertEquals(3, RevokeCache.revoke("scene-a")?.data)
        assertEquals(2, RevokeCache.revoke("scene-a")?.data)
        // Redo gives back the step undone last: after undoing 3 then 2, it returns 2.
        assertEquals(2, RevokeCache.unrevoke("scene-a")?.data)
        // Steps 1 and 2 can be undone again, and step 3 redone.
        assertEquals(2, RevokeCache.getRevokeCount("scene-a"))
        assertEquals(1, RevokeCache.getUnrevokeCount("scene-a"))
        assertEquals(9, RevokeCache.revoke("scene-b")?.data)
        assertNull(RevokeCache.revoke("scene-b"))
        assertNull(RevokeCache.unrevoke("scene-c"))
    }

    /** At most 20 steps are kept: the oldest is dropped. */
    @Test
    fun historyKeepsTheNewestTwenty() {
        (1..25).forEach { RevokeCache.addRevoke("scene", step(it)) }
        assertEquals(RevokeCache.CACHE_SIZE, RevokeCache.getRevokeCount("scene"))
        // generateSequence stops at the first null, when no step is left.
        val undone = generateSequence { RevokeCache.revoke("scene")?.data as Int? }.toList()
        assertEquals((25 downTo 6).toList(), undone)
    }
}
