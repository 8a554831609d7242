/*
 * Restores settings from a backup URI, then resets every player, reports success and restarts the
 * app. All of these steps run through caller-supplied callbacks.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.backup.AxisLocalBackupManager

suspend fun restoreLocalBackup(
    backupManager: AxisLocalBackupManager,
    uri: Uri,
    onTunePlayer: (String?, Boolean) -> Unit,
    onStopMultiViewPlayers: () -> Unit,
    onSetMultiViewAudioOwner: (Int?) -> Unit,
    onSetPrimaryPlayerVolume: (Float) -> Unit,
    onResult: (Boolean, String?) -> Unit,
    onRestartAfterRestore: () -> Unit,
) {
    val result = backupManager.restoreBackup(uri)
    if (result.isFailure) {
        // On failure no player state is touched and no restart happens; the message passed on may
        // be null.
        onResult(false, result.exceptionOrNull()?.message)
    } else {
        // Stop all playback and reset player state before the app restarts
        // with the restored settings.
        onTunePlayer(null, false)
        onStopMultiViewPlayers()
        onSetMultiViewAudioOwner(null)
        onSetPrimaryPlayerVolume(1f)
        onResult(true, result.getOrNull())
        // Suspends for 220 ms after the success callback has run, before the restart callback is
        // called.
        delay(220)
        onRestartAfterRestore()
    }
}
