/*
 * Ends a backup attempt by publishing its message and success flag and putting the overlay back in
 * MENU. The class wraps the same step as a (Boolean, String) function, so it can be passed
 * wherever a callback is expected.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState

/** Reports the outcome of a backup and returns the overlay to its menu. */
internal fun finishCreate(
    statusMessageState: MutableState<String?>,
    statusSuccessState: MutableState<Boolean>,
    stageState: MutableState<BackupOverlayStage>,
    success: Boolean,
    message: String,
) {
    statusMessageState.value = message
    statusSuccessState.value = success
    // Leaving BUSY here is what returns key handling to the menu.
    stageState.value = BackupOverlayStage.MENU
}

/** Callback form of finishCreate, used for the create-document launcher result. */
internal class BackupFinishCallback(
    private val statusMessageState: MutableState<String?>,
    private val statusSuccessState: MutableState<Boolean>,
    private val stageState: MutableState<BackupOverlayStage>,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        finishCreate(statusMessageState, statusSuccessState, stageState, success, message)
    }
}
