/*
 * Runs every restore change in order; if one throws, runs all rollback steps, then throws
 * BackupRestoreException carrying whether rollback fully succeeded.
 */
package net.zendalor.iptv.dev.backup

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun applyBackupWithRollback(
    changes: List<suspend () -> Unit>,
    rollback: List<suspend () -> Unit>,
) {
    try {
        changes.forEach { it() }
    } catch (error: Exception) {
        // Any failed rollback step clears this. Rollback runs in full even when only some changes
        // ran, so each step must cope with untouched state.
        var complete = true
        // Every rollback step runs even if cancelled or if an earlier step failed.
        withContext(NonCancellable) {
            rollback.forEach { step ->
                try {
                    step()
                } catch (ignored: Exception) {
                    complete = false
                }
            }
        }
        throw BackupRestoreException(complete)
    }
}
