/*
 * Turns remote key presses into the backup overlay's actions by reading and writing the Compose
 * state it is handed, so the overlay redraws from the same values this handler changes. In MENU it
 * toggles between create (index 0) and restore (index 1). Create sets BUSY and then either writes
 * straight into a Downloads entry or hands a file name to the create launcher, while restore moves
 * to RESTORE_CONFIRM. The confirm step either returns to MENU or starts a restore through the
 * in-app picker stage or the open launcher, and keys in BUSY and RESTORE_PICKER are swallowed
 * here.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Locale

/** Key handler for the backup overlay's menu and restore-confirm stages. */
internal class BackupOverlayKeyHandler(
    private val onCreateBackup: (Uri, (Boolean, String) -> Unit) -> Unit,
    private val createLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val onDismiss: () -> Unit,
    private val restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val stageState: MutableState<BackupOverlayStage>,
    private val menuIndexState: MutableIntState,
    private val statusMessageState: MutableState<String?>,
    private val context: android.content.Context,
    private val statusSuccessState: MutableState<Boolean>,
    private val confirmIndexState: MutableIntState,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Every key-up is consumed with no action, so only the press itself triggers a step and
        // the release is not passed on to other handlers.
        if (keyEvent.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return true
        // Auto-repeat from a held key is ignored, so holding a direction toggles the menu only
        // once.
        if (keyEvent.nativeKeyEvent.repeatCount != 0) return true
        return when (stageState.value) {
            BackupOverlayStage.MENU -> when (keyEvent.nativeKeyEvent.keyCode) {
                // With two entries, 1 - index flips 0 to 1 and 1 to 0, so up and down both move to
                // the other item.
                android.view.KeyEvent.KEYCODE_DPAD_UP -> { menuIndexState.intValue = 1 - menuIndexState.intValue; true }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { menuIndexState.intValue = 1 - menuIndexState.intValue; true }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> { onDismiss(); true }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                    statusMessageState.value = null
                    if (menuIndexState.intValue == 0) {
                        stageState.value = BackupOverlayStage.BUSY
                        statusMessageState.value = "CREATING & VERIFYING BACKUP…"
                        // Year, month and day, then hour, minute and second with no separators;
                        // Locale.US keeps the digits ASCII whatever the device language is.
                        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(java.util.Date())
                        val fileName = "axis-backup-$stamp.axisbackup"
                        // From Q onward the backup is written to a Downloads entry created
                        // directly; older versions go through the create launcher instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // A thrown exception is turned into null, so every failure to create
                            // the entry ends up in the same failure report.
                            val downloadUri = runCatching { createBackupDownloadsUri(context, fileName) }.getOrNull()
                            if (downloadUri == null) {
                                finishCreate(statusMessageState, statusSuccessState, stageState, false, "Covia couldn't create a new backup in Downloads.")
                            } else {
                                onCreateBackup(downloadUri) { success, message ->
                                    if (!success) {
                                        // A failed backup removes the Downloads entry made for it;
                                        // the delete is wrapped so that its own error can't stop
                                        // the status from being reported.
                                        runCatching { context.contentResolver.delete(downloadUri, null, null) }
                                    }
                                    finishCreate(statusMessageState, statusSuccessState, stageState, success, message)
                                }
                            }
                        } else {
                            // The stage stays BUSY after launching, and this handler ignores every
                            // key in BUSY, so leaving it depends on a later finishCreate call.
                            createLauncher.launch(fileName)
                        }
                    } else {
                        // Confirm opens with index 0 selected, the option that returns to the
                        // menu.
                        confirmIndexState.intValue = 0
                        stageState.value = BackupOverlayStage.RESTORE_CONFIRM
                    }
                    true
                }
                android.view.KeyEvent.KEYCODE_BACK -> { onDismiss(); true }
                else -> true
            }
            BackupOverlayStage.RESTORE_CONFIRM -> when (keyEvent.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.KEYCODE_DPAD_UP -> { confirmIndexState.intValue = 0; true }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { confirmIndexState.intValue = 1; true }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                    if (confirmIndexState.intValue == 0) stageState.value = BackupOverlayStage.MENU
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) stageState.value = BackupOverlayStage.RESTORE_PICKER
                    else { stageState.value = BackupOverlayStage.BUSY; restoreLauncher.launch(arrayOf("*/*")) }
                    true
                }
                // Back cancels to the menu rather than closing the overlay.
                android.view.KeyEvent.KEYCODE_BACK -> { stageState.value = BackupOverlayStage.MENU; true }
                else -> true
            }
            else -> true
        }
    }
}
