/*
 * Runs the backup and restore overlay as a small state machine driven by the stage value. Key
 * presses on the focused box go to backupRestoreKeyHandler, which gets the launchers and all
 * shared state. Picker results flow into onCreateResult or restoreBackup, which then update stage,
 * statusMessage and statusSuccess. Composition redraws whichever card matches the current stage.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext

// Backup and restore overlay: shows the menu, the restore picker and the busy
// state, and wires the document launchers and back handling.
@Composable
fun BackupRestoreOverlay(
    onDismiss: () -> Unit,
    onCreateBackup: (
        uri: Uri,
        onComplete: (success: Boolean, message: String) -> Unit
    ) -> Unit,
    onRestoreBackup: (
        uri: Uri,
        onComplete: (success: Boolean, message: String) -> Unit
    ) -> Unit
) {
    // The single source of truth for which screen shows; the launchers, the key handler, the back
    // handler and the picker callbacks all write to it.
    val stage = remember { mutableStateOf(BackupOverlayStage.MENU) }
    // Held across recompositions so the highlighted menu row survives the document launchers and
    // the picker; only the key handler changes it.
    val menuSelection = remember { mutableIntStateOf(0) }
    val confirmSelection = remember { mutableIntStateOf(0) }
    // Read by the menu card after an operation and by the busy card; null on the busy screen falls
    // back to "WORKING…".
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val statusSuccess = remember { mutableStateOf(false) }
    // Key input reaches the handler only while the box holds focus, so this requester is re-aimed
    // at it on the stages listed below.
    val menuFocus = remember { FocusRequester() }
    val context = LocalContext.current

    // The chosen URI, or null on cancel, is passed unchanged to onCreateResult.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        onFileResult(
            uri = uri,
            onCreateBackup = onCreateBackup,
            stage = stage,
            status = statusMessage,
            succeeded = statusSuccess
        )
    }

    val openDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) {
            stage.value = BackupOverlayStage.MENU
            return@rememberLauncherForActivityResult
        }

        restore(
            uri = uri,
            onRestoreBackup = onRestoreBackup,
            stage = stage,
            status = statusMessage,
            restoreSucceeded = statusSuccess
        )
    }

    // Keyed on stage, so this reruns on every transition and gives focus back to the box after
    // returning from a launcher or the picker. The busy screen is left out.
    LaunchedEffect(stage.value) {
        if (stage.value == BackupOverlayStage.MENU || stage.value == BackupOverlayStage.RESTORE_CONFIRM) {
            menuFocus.requestFocus()
        }
    }

    // Disabled while busy so Back cannot dismiss mid-operation; in the picker stage the picker
    // overlay's onBack takes over.
    BackHandler(enabled = stage.value != BackupOverlayStage.BUSY && stage.value != BackupOverlayStage.RESTORE_PICKER) {
        onBackPressed(
            onDismiss = onDismiss,
            stage = stage
        )
    }

    // The early return keeps the box and its key handler out of composition while the picker
    // shows; both restore paths end in the same restoreBackup call.
    if (stage.value == BackupOverlayStage.RESTORE_PICKER) {
        RestoreBackupPickerOverlay(
            onDismiss = {
                stage.value = BackupOverlayStage.MENU
            },
            onSelect = { uri ->
                restore(
                    uri = uri,
                    onRestoreBackup = onRestoreBackup,
                    stage = stage,
                    status = statusMessage,
                    restoreSucceeded = statusSuccess
                )
            }
        )

        return
    }

    // focusRequester comes before focusable so the requester targets this focusable node, and
    // onPreviewKeyEvent sees keys before any child.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.96f))
            .focusRequester(menuFocus)
            .onPreviewKeyEvent(
                BackupOverlayKeyHandler(
                    onCreateBackup = onCreateBackup,
                    stageState = stage,
                    menuIndexState = menuSelection,
                    confirmIndexState = confirmSelection,
                    statusMessageState = statusMessage,
                    statusSuccessState = statusSuccess,
                    createLauncher = createDocumentLauncher,
                    restoreLauncher = openDocumentLauncher,
                    onDismiss = onDismiss,
                    context = context
                )
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        when (stage.value) {
            BackupOverlayStage.MENU -> {
                BackupMenuCard(
                    selectedIndex = menuSelection.intValue,
                    statusMessage = statusMessage.value,
                    statusSuccess = statusSuccess.value
                )
            }

            BackupOverlayStage.RESTORE_CONFIRM -> {
                RestoreReplaceConfirmationCard(selectedIndex = confirmSelection.intValue)
            }

            else -> {
                BackupBusyCard(
                    message = statusMessage.value ?: "WORKING…"
                )
            }
        }
    }
}
