/*
 * Drives the restore picker from remote keys, using the state it shares with the picker screen:
 * whether Downloads can be read directly, any scan error, the list of found backups and the
 * selected index. Without direct access, only dismissal and opening the file-access settings work.
 * With it, up and down move the selection within the list, and center or enter passes the chosen
 * backup's Uri to onSelect.
 */
package net.zendalor.iptv.dev.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Key handler for the restore-backup picker overlay. */
internal class RestorePickerKeyHandler(
    private val context: android.content.Context,
    private val manageFilesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val onDismiss: () -> Unit,
    private val hasDirectDownloadsAccessState: MutableState<Boolean>,
    private val scanErrorState: MutableState<String?>,
    private val backupsState: MutableState<List<LocalBackupFile>>,
    private val selectedIndexState: MutableIntState,
    private val onSelect: (Uri) -> Unit,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only key presses act, and releases are consumed silently; repeats are not filtered, so a
        // held direction keeps stepping through the list.
        if (keyEvent.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return true
        if (!hasDirectDownloadsAccessState.value) {
            // Without direct Downloads access only dismissal and opening the
            // file-access settings are available.
            when (keyEvent.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_BACK,
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> onDismiss()
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_ENTER -> {
                    // A null intent means no settings screen can be offered, so an error message
                    // is shown instead; otherwise any earlier error is cleared before launching.
                    val intent = manageAllFilesAccessIntent(context)
                    if (intent == null) {
                        scanErrorState.value =
                            "Covia couldn't open Android's file-access settings on this device."
                    } else {
                        scanErrorState.value = null
                        manageFilesLauncher.launch(intent)
                    }
                }
                else -> Unit
            }
            // Every key is consumed in this mode, including keys with no action.
            return true
        }
        return when (keyEvent.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                if (backupsState.value.isNotEmpty()) {
                    // Clamped at the first item: from index 0, up stays at 0.
                    selectedIndexState.intValue = (selectedIndexState.intValue - 1).coerceAtLeast(0)
                }
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                // The emptiness check matters because lastIndex of an empty list is -1, which
                // would otherwise push the index to -1.
                if (backupsState.value.isNotEmpty()) {
                    // Clamped at the last item: with three backups and index 2, down computes 3,
                    // which coerceAtMost(2) brings back to 2.
                    selectedIndexState.intValue =
                        (selectedIndexState.intValue + 1).coerceAtMost(backupsState.value.lastIndex)
                }
                true
            }
            // Back and left both dismiss the picker.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT,
            android.view.KeyEvent.KEYCODE_BACK -> {
                onDismiss()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                // getOrNull makes an out-of-range index, such as any index into an empty list, do
                // nothing instead of throwing.
                backupsState.value.getOrNull(selectedIndexState.intValue)?.let { onSelect(it.uri) }
                true
            }
            else -> true
        }
    }
}
