/*
 * Drives the backup overlay between its MENU and BUSY stages and runs a one-shot restore from a
 * file the user picks. The create and restore helpers set a status text and a success flag in
 * shared MutableState. They then pass a Uri and a completion callback to the caller's action, and
 * that callback writes the outcome back into the same state. FreshRestoreFlowOverlay first obtains
 * a file, through the in-app picker on Android Q and later or the system document picker on older
 * versions, and only then starts the restore, showing a busy card until an error arrives.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Backup overlay state handling, the create and restore callbacks, and the fresh restore
// overlay that lets the user pick a backup file. Members used here but declared elsewhere
// in the file:
// @Composable internal fun RestoreBackupPickerOverlay(onDismiss: () -> Unit, onSelect: (Uri) -> Unit, freshInstall: Boolean)
// @Composable internal fun BackupBusyCard(message: String, fullScreen: Boolean)

private fun finishCreate(
    status: MutableState<String?>,
    succeeded: MutableState<Boolean>,
    stage: MutableState<BackupOverlayStage>,
    ok: Boolean,
    message: String?
) {
    // A caller-supplied message takes priority over the default text, so a null message with ok
    // false gives BACKUP FAILED.
    status.value = message ?: if (ok) "BACKUP CREATED AND VERIFIED" else "BACKUP FAILED"
    succeeded.value = ok
    stage.value = BackupOverlayStage.MENU
}

internal fun restore(
    onRestoreBackup: (Uri, (Boolean, String?) -> Unit) -> Unit,
    stage: MutableState<BackupOverlayStage>,
    status: MutableState<String?>,
    restoreSucceeded: MutableState<Boolean>,
    uri: Uri
) {
    // The state is set before the action is invoked, so a callback that completes synchronously
    // still leaves its own values in place.
    stage.value = BackupOverlayStage.BUSY
    status.value = "VALIDATING & RESTORING…"
    restoreSucceeded.value = false
    onRestoreBackup(uri) { ok, message ->
        status.value = message ?: if (ok) "BACKUP RESTORED" else "RESTORE FAILED"
        restoreSucceeded.value = ok
        // On success the stage stays BUSY; only a failure returns to the menu.
        if (!ok) {
            stage.value = BackupOverlayStage.MENU
        }
    }
}

internal fun onFileResult(
    onCreateBackup: (Uri, (Boolean, String?) -> Unit) -> Unit,
    stage: MutableState<BackupOverlayStage>,
    status: MutableState<String?>,
    succeeded: MutableState<Boolean>,
    uri: Uri?
) {
    // A null Uri means no file was chosen, so nothing is created and the overlay returns to the
    // menu.
    if (uri == null) {
        stage.value = BackupOverlayStage.MENU
    } else {
        onCreateBackup(uri) { ok, message ->
            finishCreate(status, succeeded, stage, ok, message)
        }
    }
}

internal fun onBackPressed(
    onDismiss: () -> Unit,
    stage: MutableState<BackupOverlayStage>
) {
    // Back from the menu closes the overlay; from any other stage it only returns to the menu.
    if (stage.value == BackupOverlayStage.MENU) {
        onDismiss()
    } else {
        stage.value = BackupOverlayStage.MENU
    }
}

@Composable
internal fun FreshRestoreFlowOverlay(
    onDismiss: () -> Unit,
    onRestoreBackup: (Uri, (Boolean, String?) -> Unit) -> Unit
) {
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val launchedLegacy = remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) {
            // Cancelling the system picker closes the whole flow, because this overlay has no menu
            // to fall back to.
            onDismiss()
        } else {
            selectedUri.value = uri
        }
    }

    // On Q and later, only the picker overlay is composed until a file is chosen. The early return
    // skips the effects below until onPicked sets selectedUri and triggers recomposition.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && selectedUri.value == null) {
        RestoreBackupPickerOverlay(
            freshInstall = true,
            onDismiss = onDismiss,
            onSelect = { uri ->
                selectedUri.value = uri
            }
        )
        return
    }

    LaunchedEffect(Unit) {
        // Older devices go straight to the system document picker, once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !launchedLegacy.value) {
            // The flag is set before launching, so a later run of this effect cannot open a second
            // picker.
            launchedLegacy.value = true
            launcher.launch(arrayOf("*/*"))
        }
    }

    // Keyed on the Uri, so the restore starts once for each chosen file, and the initial null
    // value does nothing.
    LaunchedEffect(selectedUri.value) {
        selectedUri.value?.let { uri ->
            onRestoreBackup(uri) { ok, message ->
                if (!ok) {
                    // On success the error stays null and the spinner text remains. A failure
                    // replaces that text, and the restore is not retried.
                    error.value = message ?: "Backup restore failed. No automatic retry."
                }
            }
        }
    }

    // This back handler is enabled only after an error is shown.
    BackHandler(enabled = error.value != null, onBack = onDismiss)

    BackupBusyCard(
        message = error.value ?: "VALIDATING & RESTORING…",
        fullScreen = true
    )
}
