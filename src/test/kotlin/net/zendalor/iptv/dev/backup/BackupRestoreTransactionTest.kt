/*
 * Checks applyBackupWithRollback when the second of three apply steps throws: the third never
 * runs, each rollback step runs in list order even after one fails, and the thrown
 * BackupRestoreException reports whether every rollback step succeeded.
 */
package net.zendalor.iptv.dev.backup

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupRestoreTransactionTest {
    /**
     * Fails the test if applying returns normally; the shared steps list records which apply and
     * undo lambdas actually ran.
     */
    private suspend fun failure(rollback: List<suspend () -> Unit>, steps: MutableList<String>): BackupRestoreException =
        try {
            applyBackupWithRollback(listOf({ steps += "apply 1" }, { error("disk full") }, { steps += "apply 3" }), rollback)
            throw AssertionError("no failure")
        } catch (e: BackupRestoreException) {
            e
        }

    @Test
    fun aFailedChangeRunsEveryRollbackStepAndReportsWhetherTheyAllWorked() = runBlocking {
        val steps = mutableListOf<String>()
        val restored = failure(listOf({ steps += "undo 1" }, { steps += "undo 2" }), steps)
        assertTrue(restored.previousSetupRestored)
        assertEquals(listOf("apply 1", "undo 1", "undo 2"), steps)

        steps.clear()
        val broken = failure(listOf({ error("undo failed") }, { steps += "undo 2" }), steps)
        assertFalse(broken.previousSetupRestored)
        assertEquals(listOf("apply 1", "undo 2"), steps)
    }
}
