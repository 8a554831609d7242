/*
 * Manages the settings screen's dialog and overlay flags, which are held in Compose `MutableState`
 * and `MutableIntState` holders, and runs the TV Service add, edit and reconnect actions. Thin
 * extension accessors read and write each holder's value. `closeOrStepBack` dismisses one layer
 * per call, in a fixed priority order. The async helpers all follow the same pattern: set a busy
 * flag, clear the error, call a supplied service function, then clear the flag when the callback
 * runs. On success they close the dialog and move to a page; on failure they show an error with a
 * fallback message. `resolveGuideTvService` picks one record from a list by falling back step by
 * step.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.provider.ProviderCredentials

// SettingsScreen state accessors, the close-or-step-back handler, and the
// callbacks for the TV Service add, edit, reconnect and remove dialogs.
internal fun MutableIntState.getSelectedIndex(): Int = intValue
/**
 * Each accessor only reads or assigns the `value` or `intValue` of the holder it is called on, so
 * its name tells nothing about what the holder means. For example, `reconnectTvService` writes its
 * reactivating flag through `setDeleting`. Each setter assigns inside `run` and returns `Unit`.
 * Because these are Compose state holders, every write can trigger recomposition of the readers.
 */
private fun MutableState<LocalLineupService>.getLineupService(): LocalLineupService = value
internal fun MutableState<Boolean>.isDetailsVisible(): Boolean = value
internal fun MutableState<Boolean>.setDetailsVisible(value: Boolean) = run { this.value = value }
internal fun MutableState<Boolean>.isConfirmVisible(): Boolean = value
internal fun MutableState<Boolean>.setConfirmVisible(value: Boolean) = run { this.value = value }
internal fun MutableState<Boolean>.isMenuOpen(): Boolean = value
internal fun MutableState<Boolean>.setMenuOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getTabIndex(): Int = intValue
internal fun MutableState<Boolean>.isRenameOpen(): Boolean = value
internal fun MutableState<Boolean>.setRenameOpen(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getNameInput(): String? = value
internal fun MutableState<Boolean>.isKeepOpen(): Boolean = value
internal fun MutableState<Boolean>.setKeepOpen(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getServerInput(): String? = value
internal fun MutableState<String?>.getStatusMessage(): String? = value
internal fun MutableState<Boolean>.isAddDialogOpen(): Boolean = value
internal fun MutableState<Boolean>.setAddDialogOpen(value: Boolean) = run { this.value = value }
private fun MutableState<Boolean>.isSaving(): Boolean = value
internal fun MutableState<Boolean>.setSaving(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getErrorMessage(): String? = value
internal fun MutableState<Boolean>.isEditDialogOpen(): Boolean = value
internal fun MutableState<Boolean>.setEditDialogOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getEditIndex(): Int = intValue
internal fun MutableState<Boolean>.isRemoveOpen(): Boolean = value
internal fun MutableState<Boolean>.setRemoveOpen(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getEditName(): String? = value
internal fun MutableState<Boolean>.isAddNewOpen(): Boolean = value
internal fun MutableState<Boolean>.setAddNewOpen(value: Boolean) = run { this.value = value }
private fun MutableState<Boolean>.isChecking(): Boolean = value
internal fun MutableState<Boolean>.setChecking(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getAddError(): String? = value
internal fun MutableState<Boolean>.isDeleteOpen(): Boolean = value
internal fun MutableState<Boolean>.setDeleteOpen(value: Boolean) = run { this.value = value }
private fun MutableState<Boolean>.isDeleting(): Boolean = value
internal fun MutableState<Boolean>.setDeleting(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getDeleteError(): String? = value
internal fun MutableState<Boolean>.isMoveOpen(): Boolean = value
internal fun MutableState<Boolean>.setMoveOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getMoveIndex(): Int = intValue
internal fun MutableState<CategoryPersonalization>.getPersonalization(): CategoryPersonalization = value
internal fun MutableState<Boolean>.isConfirmMoveOpen(): Boolean = value
internal fun MutableState<Boolean>.setConfirmMoveOpen(value: Boolean) = run { this.value = value }
internal fun MutableState<List<String>>.getSelectedItems(): List<String> = value
internal fun MutableState<Boolean>.isBatchMoveOpen(): Boolean = value
internal fun MutableState<Boolean>.setBatchMoveOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getBatchIndex(): Int = intValue
internal fun MutableState<Boolean>.isBatchSelectionOpen(): Boolean = value
internal fun MutableState<Boolean>.setBatchSelectionOpen(value: Boolean) = run { this.value = value }
internal fun MutableState<Set<String>>.getSelectedKeys(): Set<String> = value
internal fun MutableState<Boolean>.isBatchConfirmOpen(): Boolean = value
internal fun MutableState<Boolean>.setBatchConfirmOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getBatchCount(): Int = intValue
internal fun MutableState<Boolean>.isBatchDeleteOpen(): Boolean = value
internal fun MutableState<Boolean>.setBatchDeleteOpen(value: Boolean) = run { this.value = value }
internal fun MutableIntState.getReorderIndex(): Int = intValue
internal fun MutableState<Boolean>.isReorderOpen(): Boolean = value
internal fun MutableState<Boolean>.setReorderOpen(value: Boolean) = run { this.value = value }
private fun MutableState<String?>.getReorderError(): String? = value
internal fun MutableState<Boolean>.isTvDialogOpen(): Boolean = value
internal fun MutableState<Boolean>.setTvDialogOpen(value: Boolean) = run { this.value = value }
internal fun MutableState<Boolean>.isTvRemoveOpen(): Boolean = value
internal fun MutableState<Boolean>.setTvRemoveOpen(value: Boolean) = run { this.value = value }
internal fun MutableState<Int>.getPage(): Int = value
internal fun MutableState<Int>.setPage(value: Int) = run { this.value = value }
private fun MutableState<Boolean>.isPendingFocus(): Boolean = value
internal fun MutableState<Boolean>.setPendingFocus(value: Boolean) = run { this.value = value }
internal fun MutableIntState.setBatchCount(value: Int) = run { intValue = value }
internal fun MutableIntState.setBatchIndex(value: Int) = run { intValue = value }
internal fun MutableIntState.setEditIndex(value: Int) = run { intValue = value }
internal fun MutableState<List<String>>.setSelectedItems(value: List<String>) = run { this.value = value }
internal fun MutableState<Set<String>>.setSelectedKeys(value: Set<String>) = run { this.value = value }
internal fun MutableState<String?>.setReorderError(value: String?) = run { this.value = value }
internal fun MutableState<String?>.setDeleteError(value: String?) = run { this.value = value }
internal fun MutableState<String?>.setErrorMessage(value: String?) = run { this.value = value }
internal fun MutableState<String?>.setAddError(value: String?) = run { this.value = value }
internal fun MutableState<String?>.setEditName(value: String?) = run { this.value = value }
internal fun MutableState<String?>.setSelectedServiceId(value: String?) = run { this.value = value }

/**
 * Focus moves only while `pendingFocus` is true. When it is false the call does nothing, so an
 * async completion callback cannot pull focus unless that flag was set beforehand.
 */
internal fun requestFocusAfterAsyncResult(
    focusRequester: FocusRequester,
    pendingFocus: MutableState<Boolean>,
) {
    if (pendingFocus.isPendingFocus()) focusRequester.requestFocus()
}

private fun MutableState<PlaybackDiagnosticsSnapshot>.getDiagnostics(): PlaybackDiagnosticsSnapshot = value

/**
 * Closes the topmost open dialog or overlay, or steps back when none is open.
 */
private fun closeOrStepBack(
    controller: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    onStepBack: () -> Unit,
    pendingTvRemove: MutableState<Boolean>,
    pendingBatchConfirm: MutableState<Boolean>,
    batchNameCount: MutableIntState,
    pendingBatchMove: MutableState<Boolean>,
    batchMoveValue: MutableIntState,
    pendingConfirmMove: MutableState<Boolean>,
    movedNames: MutableState<List<String>>,
    reorderStatus: MutableState<String?>,
    pendingBatchSelection: MutableState<Boolean>,
    batchSelectedKeys: MutableState<Set<String>>,
    pendingMove: MutableState<Boolean>,
    pendingDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    pendingAdd: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pendingAddNew: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    addError: MutableState<String?>,
    pendingEdit: MutableState<Boolean>,
    pendingRemove: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    nameInput: MutableState<String?>,
    menuOpen: MutableState<Boolean>,
    pendingTvDialog: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    detailsVisible: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
) {
    // A `when` runs only its first matching branch, so each call closes at most one layer, and the
    // order of the branches sets the priority. For example, with both `menuOpen` and
    // `detailsVisible` true, the first call closes the menu, the second hides details and confirm,
    // and only the third reaches `onStepBack`.
    when {
        pendingTvRemove.isTvRemoveOpen() -> {
            pendingTvRemove.setTvRemoveOpen(false)
        }
        // Closing the batch confirmation also resets the batch count to 0, so a later reopen does
        // not start from the previous count.
        pendingBatchConfirm.isBatchConfirmOpen() -> {
            pendingBatchConfirm.setBatchConfirmOpen(false)
            batchNameCount.setBatchCount(0)
        }
        pendingBatchMove.isBatchMoveOpen() -> {
            pendingBatchMove.setBatchMoveOpen(false)
            batchMoveValue.setBatchIndex(0)
        }
        // Cancelling a pending move clears the moved names and leaves a "MOVE CANCELED" status in
        // `reorderStatus`.
        pendingConfirmMove.isConfirmMoveOpen() -> {
            pendingConfirmMove.setConfirmMoveOpen(false)
            movedNames.setSelectedItems(emptyList())
            reorderStatus.setReorderError("MOVE CANCELED")
        }
        // Closing batch selection also clears the selected keys and closes the batch confirmation
        // in the same step. The "BATCH CANCELED" status is written to `reorderStatus`.
        pendingBatchSelection.isBatchSelectionOpen() -> {
            pendingBatchSelection.setBatchSelectionOpen(false)
            batchSelectedKeys.setSelectedKeys(emptySet())
            pendingBatchConfirm.setBatchConfirmOpen(false)
            reorderStatus.setReorderError("BATCH CANCELED")
        }
        pendingMove.isMoveOpen() -> {
            pendingMove.setMoveOpen(false)
            reorderStatus.setReorderError(null)
        }
        // While `deleting` is true this branch still matches but does nothing. The back press is
        // consumed, `onStepBack` is not called, and the dialog stays open until the delete
        // finishes.
        pendingDelete.isDeleteOpen() -> {
            if (!deleting.isDeleting()) {
                controller?.hide()
                pendingDelete.setDeleteOpen(false)
                deleteError.setDeleteError(null)
                focusRequester.requestFocus()
            }
        }
        // This has the same guard as the delete branch, but on `saving`. Back presses during a
        // save are swallowed, and the keyboard is hidden before focus returns.
        pendingAdd.isAddDialogOpen() -> {
            if (!saving.isSaving()) {
                controller?.hide()
                pendingAdd.setAddDialogOpen(false)
                errorMessage.setErrorMessage(null)
                focusRequester.requestFocus()
            }
        }
        // Like the delete and add branches, this guards on `checking` inside the branch. Back
        // presses during a check are swallowed and the dialog stays open until the check finishes.
        pendingAddNew.isAddNewOpen() -> {
            if (!checking.isChecking()) {
                controller?.hide()
                pendingAddNew.setAddNewOpen(false)
                addError.setAddError(null)
                focusRequester.requestFocus()
            }
        }
        // The edit dialog closes only when the remove dialog is not open. Otherwise evaluation
        // falls through to the lower branches. Closing it resets the index to 0 and the name input
        // to null.
        pendingEdit.isEditDialogOpen() && !pendingRemove.isRemoveOpen() -> {
            pendingEdit.setEditDialogOpen(false)
            selectedIndex.setEditIndex(0)
            nameInput.setEditName(null)
        }
        menuOpen.isMenuOpen() -> menuOpen.setMenuOpen(false)
        pendingTvDialog.isTvDialogOpen() -> pendingTvDialog.setTvDialogOpen(false)
        // Closing rename does not step back; it sets both details and confirm to visible.
        renameOpen.isRenameOpen() -> {
            renameOpen.setRenameOpen(false)
            detailsVisible.setDetailsVisible(true)
            confirmVisible.setConfirmVisible(true)
        }
        // Hiding details also hides confirm, so the two flags leave this layer together.
        detailsVisible.isDetailsVisible() -> {
            detailsVisible.setDetailsVisible(false)
            confirmVisible.setConfirmVisible(false)
        }
        else -> onStepBack()
    }
}

/**
 * This closes the TV Service dialog and returns focus unconditionally, with no busy flag to check.
 */
private fun resetTvDialogAndFocus(
    focusRequester: FocusRequester,
    pendingTvDialog: MutableState<Boolean>,
) {
    pendingTvDialog.setTvDialogOpen(false)
    focusRequester.requestFocus()
}

/**
 * This is the same close as the add branch of `closeOrStepBack`, but it does not hide the
 * keyboard. It is a no-op while `saving` is true.
 */
private fun closeAddDialogIfIdle(
    focusRequester: FocusRequester,
    saving: MutableState<Boolean>,
    pendingAdd: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    if (!saving.isSaving()) {
        pendingAdd.setAddDialogOpen(false)
        errorMessage.setErrorMessage(null)
        focusRequester.requestFocus()
    }
}

private fun saveTvServiceChanges(
    updateTvService: (String, String, String, String, String, (Boolean, String?) -> Unit) -> Unit,
    tvService: TvServiceRecord,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    pendingAdd: MutableState<Boolean>,
    detailsVisible: MutableState<Boolean>,
    pendingRename: MutableState<Boolean>,
    pendingPage: MutableState<Int>,
    focusRequester: FocusRequester,
    pendingFocus: MutableState<Boolean>,
    displayName: String,
    baseUrl: String,
    username: String,
    password: String,
) {
    // `saving` goes true before the service call and is cleared first thing in the callback,
    // before the outcome is checked. This way both success and failure leave it false.
    saving.setSaving(true)
    errorMessage.setErrorMessage(null)
    updateTvService(
        tvService.serviceId,
        displayName,
        baseUrl,
        username,
        password,
    ) { saved, error ->
        saving.setSaving(false)
        // On success the add dialog and details are closed, rename is opened, and page 0 is
        // selected. On failure the dialog stays open and only the error text changes; a null error
        // falls back to the fixed message.
        if (saved) {
            pendingAdd.setAddDialogOpen(false)
            errorMessage.setErrorMessage(null)
            detailsVisible.setDetailsVisible(false)
            pendingRename.setRenameOpen(true)
            pendingPage.setPage(0)
            requestFocusAfterAsyncResult(focusRequester, pendingFocus)
        } else {
            errorMessage.setErrorMessage(error ?: "Covia couldn't save those TV Service changes.")
        }
    }
}

/**
 * This closes the delete/reconnect confirmation only when `deleting` is false, and clears its
 * error before returning focus.
 */
private fun closeConfirmIfIdle(
    focusRequester: FocusRequester,
    deleting: MutableState<Boolean>,
    pendingConfirm: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
    if (!deleting.isDeleting()) {
        pendingConfirm.setDeleteOpen(false)
        deleteError.setDeleteError(null)
        focusRequester.requestFocus()
    }
}

private fun reconnectTvService(
    reactivateTvService: (String, String, (Boolean, String?) -> Unit) -> Unit,
    tvService: TvServiceRecord,
    reactivating: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    pendingConfirm: MutableState<Boolean>,
    detailsVisible: MutableState<Boolean>,
    pendingRename: MutableState<Boolean>,
    pendingPage: MutableState<Int>,
    focusRequester: FocusRequester,
    pendingFocus: MutableState<Boolean>,
    password: String,
) {
    // The reactivating flag is written with the same Boolean accessors used for deletion.
    // `closeConfirmIfIdle` and the delete branch of `closeOrStepBack` both read those accessors.
    reactivating.setDeleting(true)
    deleteError.setDeleteError(null)
    reactivateTvService(tvService.serviceId, password) { reactivated, error ->
        reactivating.setDeleting(false)
        // A successful reconnect closes the confirmation and details, opens rename, and selects
        // page 3, whereas a successful save selects page 0. A null error on failure falls back to
        // the fixed reconnect message.
        if (reactivated) {
            pendingConfirm.setDeleteOpen(false)
            deleteError.setDeleteError(null)
            detailsVisible.setDetailsVisible(false)
            pendingRename.setRenameOpen(true)
            pendingPage.setPage(3)
            requestFocusAfterAsyncResult(focusRequester, pendingFocus)
        } else {
            deleteError.setDeleteError(error ?: "Covia couldn't reconnect this TV Service.")
        }
    }
}

/**
 * This closes the TV Service remove prompt and returns focus without checking any busy flag.
 */
private fun closeTvRemove(
    focusRequester: FocusRequester,
    pendingTvRemove: MutableState<Boolean>,
) {
    pendingTvRemove.setTvRemoveOpen(false)
    focusRequester.requestFocus()
}

/**
 * This dismisses the add-new dialog only when `checking` is false; otherwise nothing changes.
 */
private fun closeAddIfIdle(
    focusRequester: FocusRequester,
    checking: MutableState<Boolean>,
    pendingAdd: MutableState<Boolean>,
    addError: MutableState<String?>,
) {
    if (!checking.isChecking()) {
        pendingAdd.setAddNewOpen(false)
        addError.setAddError(null)
        focusRequester.requestFocus()
    }
}

/**
 * The parameters arrive as `displayName`, `baseUrl`, `username` and `password`, but
 * `ProviderCredentials` is built positionally as (username, password, baseUrl). Changing either
 * order needs care.
 */
private fun addTvService(
    addActiveTvService: (
        String,
        ProviderCredentials,
        (TvServiceRecord?, String?) -> Unit,
    ) -> Unit,
    checking: MutableState<Boolean>,
    addError: MutableState<String?>,
    selectedServiceId: MutableState<String?>,
    pendingAdd: MutableState<Boolean>,
    detailsVisible: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
    pendingRename: MutableState<Boolean>,
    pendingPage: MutableState<Int>,
    focusRequester: FocusRequester,
    pendingFocus: MutableState<Boolean>,
    displayName: String,
    baseUrl: String,
    username: String,
    password: String,
) {
    // `checking` stays true from here until the callback runs, and `closeAddIfIdle` will not close
    // the dialog during that time.
    checking.setChecking(true)
    addError.setAddError(null)
    addActiveTvService(
        displayName,
        ProviderCredentials(username, password, baseUrl),
    ) { tvService, error ->
        checking.setChecking(false)
        // Success is decided by a non-null record; the error string is ignored in that case. The
        // new record's id becomes the selected service, details are shown with confirm and rename
        // off, and page 0 is selected. This differs from a successful save, which hides details
        // and opens rename.
        if (tvService != null) {
            selectedServiceId.setSelectedServiceId(tvService.serviceId)
            pendingAdd.setAddNewOpen(false)
            addError.setAddError(null)
            detailsVisible.setDetailsVisible(true)
            confirmVisible.setConfirmVisible(false)
            pendingRename.setRenameOpen(false)
            pendingPage.setPage(0)
            requestFocusAfterAsyncResult(focusRequester, pendingFocus)
        } else {
            addError.setAddError(error ?: "Covia couldn't add this TV Service.")
        }
    }
}

/**
 * Returns the TV Service that owns the guide, else the default TV Service,
 * else the first TV Service in the list.
 */
fun resolveGuideTvService(
    tvServices: List<TvServiceRecord>,
    guideOwnerServiceId: String?,
    defaultTvServiceId: String?,
): TvServiceRecord {
    // Each step runs only when the one before found no match. For services [A, B], owner id "X"
    // and default id "B", the result is B; if neither id matches, it is A. `first()` throws
    // `NoSuchElementException` on an empty list, so callers must pass at least one record.
    return tvServices.firstOrNull { it.serviceId == guideOwnerServiceId }
        ?: tvServices.firstOrNull { it.serviceId == defaultTvServiceId }
        ?: tvServices.first()
}
