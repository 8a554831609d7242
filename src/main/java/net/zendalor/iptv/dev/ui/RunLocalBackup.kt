/*
 * Creates a local backup at the given Uri and reports success with the result value, or failure
 * with the exception's message.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import net.zendalor.iptv.dev.backup.AxisLocalBackupManager

internal suspend fun runLocalBackup(
    manager: AxisLocalBackupManager,
    uri: Uri?,
    onResult: (Boolean, String?) -> Unit
) {
    val result = manager.createBackup(uri)
    onResult(
        result.isSuccess,
        result.getOrNull() ?: result.exceptionOrNull()?.message
    )
}
