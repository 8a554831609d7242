/*
 * Turns each remote key event on the settings screen into changes to caller-owned Compose state.
 * Events pass through a fixed priority ladder. Held Back comes first. The inline pane,
 * backup/restore and the service editors come next, and their events are left unconsumed. Then the
 * category-manager OK release, two entry gates, and finally key-down handling from the innermost
 * dialog out to the section list. Because the first matching open state wins, a dialog's check
 * must stay above the list that opened it. Async work is passed to the injected callbacks, and
 * their completion lambdas write back into the same state holders.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import net.zendalor.iptv.dev.account.AccountEntryKeyGate
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.update.UpdateBannerAccess

// Remote-key dispatcher for the settings screen: handles Back, D-pad and OK
// across the section list, the service panes, the category manager and their dialogs.
@Suppress("LongParameterList")
internal class SettingsKeyHandler(
    private val categoryDisplayOrder: List<String>,
    private val categoryPersonalization: CategoryPersonalization,
    private val onSetCategoryHidden: (String, Boolean) -> Unit,
    private val paneEntryKeys: AccountEntryKeyGate,
    private val selectedSection: SettingsSection,
    private val updateAccess: UpdateBannerAccess,
    private val lineupSyncEntryKeys: AccountEntryKeyGate,
    private val selectedLineupTarget: LocalLineupService?,
    private val onSetCategoriesHidden: (Set<String>, Boolean) -> Unit,
    private val providerCategories: List<String>,
    private val onSetCategorySortMode: (CategorySortMode) -> Unit,
    private val visibleCategoryOrder: List<String>,
    private val tvServices: List<TvServiceRecord>,
    private val onRemoveTvService: (String, (Boolean, String?) -> Unit) -> Unit,
    private val selectedTvService: TvServiceRecord,
    private val selectedServiceConnected: Boolean,
    private val onRefreshTvService: (String, () -> Unit) -> Unit,
    private val selectedServicePosition: Int,
    private val providerActions: List<Int>,
    private val selectedServiceDefault: Boolean,
    private val onMakeDefaultTvService: (String, (Boolean) -> Unit) -> Unit,
    private val canRemoveSelectedService: Boolean,
    private val sections: List<SettingsSection>,
    private val providerActionAvailable: Boolean,
    private val managedCategoryOrder: List<String>,
    private val onBack: () -> Unit,
    private val inlinePaneFocused: MutableState<Boolean>,
    private val backupRestoreOpen: MutableState<Boolean>,
    private val reconnectEditorOpen: MutableState<Boolean>,
    private val editServiceOpen: MutableState<Boolean>,
    private val addServiceEditorOpen: MutableState<Boolean>,
    private val categoryManagerOpen: MutableState<Boolean>,
    private val categoryOkPressArmed: MutableState<Boolean>,
    private val categoryOkPressIndex: MutableIntState,
    private val categoryOkLongTriggered: MutableState<Boolean>,
    private val categoryMoveMode: MutableState<Boolean>,
    private val categoryBatchHideMode: MutableState<Boolean>,
    private val categoryResetConfirmOpen: MutableState<Boolean>,
    private val categoryBatchConfirmOpen: MutableState<Boolean>,
    private val categoryNotice: MutableState<String?>,
    private val selectedIndex: MutableIntState,
    private val focusRequester: FocusRequester,
    private val settingsMounted: MutableState<Boolean>,
    private val providerActionFocused: MutableState<Boolean>,
    private val providerActionIndex: MutableState<Int>,
    private val lineupSyncTarget: MutableState<LocalLineupService?>,
    private val categoryBatchConfirmIndex: MutableIntState,
    private val categoryBatchSelection: MutableState<Set<String>>,
    private val categoryResetConfirmIndex: MutableIntState,
    private val categoryEditBasis: MutableState<CategoryPersonalization?>,
    private val onRestoreCategoryDefaults: (CategoryPersonalization, (Boolean) -> Unit) -> Unit,
    private val categoryManagerIndex: MutableIntState,
    private val categoryMoveDraft: MutableState<List<String>>,
    private val onSetCategoryCustomOrder: (List<String>, CategoryPersonalization, (Boolean) -> Unit) -> Unit,
    private val servicePickerOpen: MutableState<Boolean>,
    private val servicePickerIndex: MutableIntState,
    private val selectedServiceId: MutableState<String?>,
    private val serviceCardFocused: MutableState<Boolean>,
    private val removeServiceConfirmOpen: MutableState<Boolean>,
    private val removeServiceConfirmIndex: MutableIntState,
    private val removeServiceError: MutableState<String?>,
    private val removeServiceSubmitting: MutableState<Boolean>,
    private val serviceRefreshFocused: MutableState<Boolean>,
    private val refreshingServiceId: MutableState<String?>,
    private val editServiceError: MutableState<String?>,
    private val editServiceSubmitting: MutableState<Boolean>,
    private val makingDefault: MutableState<Boolean>,
    private val defaultServiceError: MutableState<String?>,
    private val addServiceError: MutableState<String?>,
    private val addServiceSubmitting: MutableState<Boolean>,
    private val reconnectSubmitting: MutableState<Boolean>,
    private val reconnectError: MutableState<String?>,
) : (ComposeKeyEvent) -> Boolean {
    // Returns true when the event was handled here. It returns false only when the inline pane,
    // backup/restore or a service editor is open, so that component receives the key instead.
    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        // All decisions use the platform KeyEvent fields (keyCode, action, repeatCount) instead of
        // the Compose wrapper.
        val event = keyEvent.nativeKeyEvent
        var consumed = false
        // A held Back button produces repeated key-downs. These are swallowed so that holding Back
        // cannot close several layers or leave the screen through repeated onBack calls.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) {
            consumed = true
        } else if (inlinePaneFocused.value) {
            consumed = false
        } else if (backupRestoreOpen.value) {
            consumed = false
        } else if (!(reconnectEditorOpen.value || editServiceOpen.value || addServiceEditorOpen.value)) {
            val selectKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
            // This branch runs only for the release of an OK press that was armed at a category
            // row. A release with no armed press falls through to the normal path.
            if (categoryManagerOpen.value && selectKey && event.action == KeyEvent.ACTION_UP && categoryOkPressArmed.value) {
                // The pressed row and the long-press flag are read first, because the three
                // following lines reset the arming state before anything else can act on it.
                val pressedIndex = categoryOkPressIndex.intValue
                val longFired = categoryOkLongTriggered.value
                categoryOkPressArmed.value = false
                categoryOkPressIndex.intValue = -1
                categoryOkLongTriggered.value = false
                // OK acts on key-up and toggles the row where it was pressed.
                if (!longFired && !categoryMoveMode.value && !categoryBatchHideMode.value && !categoryResetConfirmOpen.value && !categoryBatchConfirmOpen.value) {
                    // Category rows start at manager index 3; rows 0–2 are the two sort choices
                    // and the reset row. For example, a press armed at index 5 toggles
                    // categoryDisplayOrder[2], and getOrNull ignores an index outside the list.
                    categoryDisplayOrder.getOrNull(pressedIndex - CATEGORY_MANAGER_ACTION_COUNT)?.let { category ->
                        val currentlyHidden = category in categoryPersonalization.hiddenCategories
                        onSetCategoryHidden(category, !currentlyHidden)
                        // The notice reports the new state: a category that was hidden becomes
                        // shown, and the reverse.
                        categoryNotice.value = if (currentlyHidden) "CATEGORY SHOWN" else "CATEGORY HIDDEN"
                    }
                }
                // The release is consumed even when nothing was toggled, such as after a long
                // press or while a mode or dialog is active.
                consumed = true
            } else {
            // Every event reaches this gate, including key-ups and repeats. It is active only
            // while the ACCOUNT, ABOUT or UPDATE section is selected. Any result other than PASS
            // stops further handling.
            val securityResult = paneEntryKeys.handle(
                active = selectedSection == SettingsSection.ACCOUNT || selectedSection == SettingsSection.ABOUT ||
                    selectedSection == SettingsSection.UPDATE,
                selectPressed = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER,
                keyDown = event.action == KeyEvent.ACTION_DOWN,
                keyUp = event.action == KeyEvent.ACTION_UP,
                repeatCount = event.repeatCount,
            )
            if (securityResult != AccountEntryKeyGate.Result.PASS) {
                // OPEN does the same thing as OK on the section list. UPDATE goes through
                // updateAccess, and the other two sections give the inline pane focus.
                if (securityResult == AccountEntryKeyGate.Result.OPEN) {
                    if (selectedSection == SettingsSection.UPDATE) {
                        // When the update access callback runs, the section selection moves to
                        // ABOUT and focus is requested again, tied to whether settings are still
                        // mounted.
                        updateAccess.open(false) {
                            selectedIndex.intValue = sections.indexOf(SettingsSection.ABOUT)
                            requestFocusAfterAsyncResult(focusRequester, settingsMounted)
                        }
                    } else {
                        inlinePaneFocused.value = true
                    }
                }
                // Non-PASS results that are not OPEN are still consumed, so the gate can hold back
                // keys while it decides.
                consumed = true
            } else {
            // The second gate is active only while provider action 4 is focused and a lineup
            // target exists. It is fed the same key phase and repeat data as the first gate.
            val lineupResult = lineupSyncEntryKeys.handle(
                active = providerActionFocused.value && providerActionIndex.value == 4 && selectedLineupTarget != null,
                selectPressed = selectKey,
                keyDown = event.action == KeyEvent.ACTION_DOWN,
                keyUp = event.action == KeyEvent.ACTION_UP,
                repeatCount = event.repeatCount,
            )
            if (lineupResult != AccountEntryKeyGate.Result.PASS) {
                // OPEN publishes the selected lineup target. Other non-PASS results are just
                // consumed.
                if (lineupResult == AccountEntryKeyGate.Result.OPEN) lineupSyncTarget.value = selectedLineupTarget
                consumed = true
            } else {
            // From here on every event counts as handled, including key-ups, unmatched keys and
            // the early returns for repeats in dialogs.
            consumed = true
            if (event.action != KeyEvent.ACTION_DOWN) {
                // Only key-down events are handled below.
            } else if (categoryBatchConfirmOpen.value) {
                // Confirmation dialogs ignore auto-repeat entirely, so a held key cannot flip the
                // choice and then confirm it.
                if (event.repeatCount != 0) return true
                // In both confirm dialogs, choice 0 is the cancel side and choice 1 carries out
                // the action. Up/Left selects 0 and Down/Right selects 1.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_LEFT -> categoryBatchConfirmIndex.intValue = 0
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> categoryBatchConfirmIndex.intValue = 1
                    // Back closes the dialog but keeps batch mode and the current selection, so
                    // the user returns to the batch list.
                    KeyEvent.KEYCODE_BACK -> {
                        categoryBatchConfirmOpen.value = false
                        categoryBatchConfirmIndex.intValue = 0
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> if (categoryBatchConfirmIndex.intValue == 0) {
                        categoryBatchConfirmOpen.value = false
                        categoryBatchConfirmIndex.intValue = 0
                    } else {
                        // The count is taken before the selection is cleared. For example, three
                        // selected categories give "3 CATEGORIES HIDDEN", and one gives the
                        // singular text.
                        val hiddenCount = categoryBatchSelection.value.size
                        // All selected categories are hidden in one call. Then the dialog, batch
                        // mode and the selection are all reset.
                        onSetCategoriesHidden(categoryBatchSelection.value, true)
                        categoryBatchConfirmOpen.value = false
                        categoryBatchConfirmIndex.intValue = 0
                        categoryBatchHideMode.value = false
                        categoryBatchSelection.value = emptySet()
                        categoryNotice.value = if (hiddenCount == 1) "1 CATEGORY HIDDEN" else "$hiddenCount CATEGORIES HIDDEN"
                    }
                }
            } else if (categoryResetConfirmOpen.value) {
                // The reset dialog has the same repeat rule and the same two-choice layout as the
                // batch dialog.
                if (event.repeatCount != 0) return true
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_LEFT -> categoryResetConfirmIndex.intValue = 0
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> categoryResetConfirmIndex.intValue = 1
                    KeyEvent.KEYCODE_BACK -> {
                        categoryResetConfirmOpen.value = false
                        categoryResetConfirmIndex.intValue = 0
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> if (categoryResetConfirmIndex.intValue == 0) {
                        // Cancelling with OK does not reset the index. Opening the dialog always
                        // sets the index back to 0 first.
                        categoryResetConfirmOpen.value = false
                    } else {
                        // The restore is given the personalization captured when the dialog
                        // opened. Its callback reports whether the restore went through, and false
                        // shows the review-again notice.
                        categoryEditBasis.value?.let { basis ->
                            onRestoreCategoryDefaults(basis) { restored ->
                                categoryNotice.value = if (restored) "DEFAULTS RESTORED" else "CATEGORIES CHANGED · REVIEW AGAIN"
                            }
                        }
                        // The dialog closes right away, before the restore callback reports back.
                        categoryResetConfirmOpen.value = false
                        categoryResetConfirmIndex.intValue = 0
                        // The cursor returns to the first category row, capped by the provider
                        // category count. With no provider categories, (0 + 2) limits it to row 2,
                        // the reset row.
                        categoryManagerIndex.intValue = CATEGORY_MANAGER_ACTION_COUNT
                            .coerceAtMost((providerCategories.size + 2).coerceAtLeast(0))
                    }
                }
            } else if (categoryManagerOpen.value) {
                // Inside the manager, only Up and Down may auto-repeat, so holding them scrolls or
                // keeps moving a category. Any other repeated key is dropped.
                if (event.repeatCount != 0 && event.keyCode != KeyEvent.KEYCODE_DPAD_UP && event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return true
                val categoryChoiceCount = categoryDisplayOrder.size
                // The last row index is the category count plus the three fixed rows, minus one.
                // Five categories give 7, and an empty list still leaves rows 0–2.
                val categoryLastIndex = (categoryChoiceCount + 2).coerceAtLeast(2)
                if (categoryMoveMode.value) {
                    // In move mode, the cursor minus 3 indexes into categoryMoveDraft, which holds
                    // only visible categories.
                    val orderIndex = categoryManagerIndex.intValue - CATEGORY_MANAGER_ACTION_COUNT
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> if (orderIndex > 0) {
                            // The item is removed and reinserted one slot earlier, which swaps it
                            // with its neighbour. The cursor follows it, so the highlight stays on
                            // the moved category.
                            val moved = categoryMoveDraft.value.toMutableList().apply { add(orderIndex - 1, removeAt(orderIndex)) }
                            categoryMoveDraft.value = moved
                            categoryManagerIndex.intValue -= 1
                        }
                        // The range stops before lastIndex, so the last draft item cannot move
                        // further down and add(orderIndex + 1) stays in bounds.
                        KeyEvent.KEYCODE_DPAD_DOWN -> if (orderIndex in 0 until categoryMoveDraft.value.lastIndex) {
                            val moved = categoryMoveDraft.value.toMutableList().apply { add(orderIndex + 1, removeAt(orderIndex)) }
                            categoryMoveDraft.value = moved
                            categoryManagerIndex.intValue += 1
                        }
                        // Cancelling a move throws away the draft without saving.
                        KeyEvent.KEYCODE_BACK,
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            categoryMoveMode.value = false
                            categoryMoveDraft.value = emptyList()
                            categoryNotice.value = "MOVE CANCELED"
                        }
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            // The visible draft is merged back with the full managed order and the
                            // basis's hidden set before saving. The basis lets the save callback
                            // report a failure, shown as the review-again notice.
                            categoryEditBasis.value?.let { basis ->
                                onSetCategoryCustomOrder(
                                    mergeVisibleCategoryOrder(
                                        fullOrder = managedCategoryOrder,
                                        hiddenCategories = basis.hiddenCategories,
                                        reorderedVisible = categoryMoveDraft.value,
                                    ),
                                    basis,
                                ) { saved ->
                                    categoryNotice.value = if (saved) "ORDER SAVED" else "CATEGORIES CHANGED · REVIEW AGAIN"
                                }
                            }
                            // Move mode ends at once, without waiting for the save result.
                            categoryMoveMode.value = false
                        }
                    }
                } else {
                    when {
                        // Batch mode has its own cursor bounds and actions, while the normal list
                        // handles everything else.
                        categoryBatchHideMode.value -> when (event.keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                categoryBatchHideMode.value = false
                                categoryBatchSelection.value = emptySet()
                                categoryNotice.value = "BATCH CANCELED"
                            }
                            // In batch mode Up stops at row 3, so the sort and reset rows cannot
                            // be reached.
                            KeyEvent.KEYCODE_DPAD_UP -> categoryManagerIndex.intValue = (categoryManagerIndex.intValue - 1).coerceAtLeast(CATEGORY_MANAGER_ACTION_COUNT)
                            KeyEvent.KEYCODE_DPAD_DOWN -> categoryManagerIndex.intValue = (categoryManagerIndex.intValue + 1).coerceAtMost(categoryLastIndex)
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                categoryBatchHideMode.value = false
                                categoryBatchSelection.value = emptySet()
                                categoryNotice.value = "BATCH CANCELED"
                            }
                            // Right is the batch "continue" key. It opens the confirmation only
                            // when at least one category is selected.
                            KeyEvent.KEYCODE_DPAD_RIGHT -> if (categoryBatchSelection.value.isEmpty()) {
                                categoryNotice.value = "SELECT CATEGORIES FIRST"
                            } else {
                                categoryBatchConfirmIndex.intValue = 0
                                categoryBatchConfirmOpen.value = true
                            }
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER -> {
                                // OK toggles the category under the cursor in the batch selection.
                                // Categories that are already hidden cannot be selected.
                                categoryDisplayOrder.getOrNull(categoryManagerIndex.intValue - CATEGORY_MANAGER_ACTION_COUNT)?.let { category ->
                                    if (category in categoryPersonalization.hiddenCategories) {
                                        categoryNotice.value = "ALREADY HIDDEN"
                                    } else {
                                        categoryBatchSelection.value = if (category in categoryBatchSelection.value) {
                                            categoryBatchSelection.value - category
                                        } else {
                                            categoryBatchSelection.value + category
                                        }
                                        categoryNotice.value = null
                                    }
                                }
                            }
                        }
                        else -> when (event.keyCode) {
                            KeyEvent.KEYCODE_BACK,
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                // The armed OK state is cleared when the manager closes, so a
                                // later release cannot toggle a row that is no longer shown.
                                categoryOkPressArmed.value = false
                                categoryOkPressIndex.intValue = -1
                                categoryOkLongTriggered.value = false
                                categoryManagerOpen.value = false
                                categoryNotice.value = null
                            }
                            // Outside batch mode, Up can reach rows 0–2. Both directions clamp
                            // instead of wrapping.
                            KeyEvent.KEYCODE_DPAD_UP -> categoryManagerIndex.intValue = (categoryManagerIndex.intValue - 1).coerceAtLeast(0)
                            KeyEvent.KEYCODE_DPAD_DOWN -> categoryManagerIndex.intValue = (categoryManagerIndex.intValue + 1).coerceAtMost(categoryLastIndex)
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                // Right on a category row enters move mode. Rows 0–2 give null
                                // here and are ignored.
                                val category = categoryDisplayOrder.getOrNull(categoryManagerIndex.intValue - CATEGORY_MANAGER_ACTION_COUNT)
                                if (category != null) {
                                    if (category in categoryPersonalization.hiddenCategories) {
                                        categoryNotice.value = "SHOW CATEGORY TO MOVE"
                                    } else {
                                        // The current personalization is captured as the edit
                                        // basis, and the draft becomes a copy of the visible
                                        // order.
                                        categoryEditBasis.value = categoryPersonalization
                                        categoryMoveDraft.value = visibleCategoryOrder.toList()
                                        // The cursor moves to the category's position in the
                                        // visible order, which can differ from its display
                                        // position when hidden categories are listed. A category
                                        // missing from the visible order gives -1, which is
                                        // coerced to the first category row.
                                        categoryManagerIndex.intValue = visibleCategoryOrder.indexOf(category)
                                            .coerceAtLeast(0) + CATEGORY_MANAGER_ACTION_COUNT
                                        categoryMoveMode.value = true
                                        categoryNotice.value = null
                                    }
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER -> when (categoryManagerIndex.intValue) {
                                CATEGORY_MANAGER_PROVIDER_ORDER -> {
                                    onSetCategorySortMode(CategorySortMode.PROVIDER)
                                    categoryNotice.value = "PROVIDER ORDER"
                                }
                                CATEGORY_MANAGER_ALPHA_ORDER -> {
                                    onSetCategorySortMode(CategorySortMode.ALPHABETICAL)
                                    categoryNotice.value = "SORTED A–Z"
                                }
                                CATEGORY_MANAGER_RESTORE_DEFAULTS -> {
                                    categoryResetConfirmIndex.intValue = 0
                                    // The basis is captured now so the restore later runs against
                                    // the state the user confirmed.
                                    categoryEditBasis.value = categoryPersonalization
                                    categoryResetConfirmOpen.value = true
                                }
                                else -> if (event.repeatCount == 0) {
                                    // Arm the press; the row is toggled on key-up unless a long press took over.
                                    categoryOkPressArmed.value = true
                                    // The armed row index is what the key-up branch near the top
                                    // later toggles, even if the cursor has moved in between.
                                    categoryOkPressIndex.intValue = categoryManagerIndex.intValue
                                    categoryOkLongTriggered.value = false
                                }
                            }
                        }
                    }
                }
            } else if (event.repeatCount != 0) {
                // Repeats are ignored outside the category manager.
            } else if (servicePickerOpen.value) {
                // Both Back and Left close the picker without changing the selection, and focus
                // returns to the service card.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        servicePickerOpen.value = false
                        serviceCardFocused.value = true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> servicePickerIndex.intValue = (servicePickerIndex.intValue - 1).coerceAtLeast(0)
                    // Down clamps to the last service. With an empty list, lastIndex is -1 and is
                    // coerced to 0.
                    KeyEvent.KEYCODE_DPAD_DOWN -> servicePickerIndex.intValue =
                        (servicePickerIndex.intValue + 1).coerceAtMost(tvServices.lastIndex.coerceAtLeast(0))
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // OK selects the service under the cursor, if one exists, and closes the
                        // picker either way.
                        tvServices.getOrNull(servicePickerIndex.intValue)?.let { selectedServiceId.value = it.serviceId }
                        servicePickerOpen.value = false
                        serviceCardFocused.value = true
                    }
                }
            } else if (removeServiceConfirmOpen.value) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_LEFT -> removeServiceConfirmIndex.intValue = 0
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> removeServiceConfirmIndex.intValue = 1
                    // Back cannot close the dialog while a removal is in flight, so the result
                    // callback still finds its dialog open.
                    KeyEvent.KEYCODE_BACK -> if (!removeServiceSubmitting.value) {
                        removeServiceConfirmOpen.value = false
                        removeServiceConfirmIndex.intValue = 0
                        removeServiceError.value = null
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> if (removeServiceConfirmIndex.intValue == 0 && !removeServiceSubmitting.value) {
                        removeServiceConfirmOpen.value = false
                        removeServiceError.value = null
                    } else if (!removeServiceSubmitting.value) {
                        removeServiceSubmitting.value = true
                        removeServiceError.value = null
                        // The callback clears the submitting flag first. On success it clears the
                        // selected service and returns focus to the service card; on failure it
                        // shows the given message or a fallback and keeps the dialog open.
                        onRemoveTvService(selectedTvService.serviceId) { removed, message ->
                            removeServiceSubmitting.value = false
                            if (removed) {
                                removeServiceConfirmOpen.value = false
                                removeServiceConfirmIndex.intValue = 0
                                selectedServiceId.value = null
                                serviceCardFocused.value = true
                                serviceRefreshFocused.value = false
                                providerActionFocused.value = false
                                requestFocusAfterAsyncResult(focusRequester, settingsMounted)
                            } else {
                                removeServiceError.value = message ?: "Covia couldn't remove this TV Service."
                            }
                        }
                    }
                }
            } else if (serviceCardFocused.value) {
                // Service card focus has two sub-positions: the card itself and its refresh
                // button, which serviceRefreshFocused tracks.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        serviceCardFocused.value = false
                        serviceRefreshFocused.value = false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> serviceRefreshFocused.value = false
                    // The first Down moves to the refresh button. A second Down leaves the card
                    // for the provider actions, starting at action 0.
                    KeyEvent.KEYCODE_DPAD_DOWN -> if (!serviceRefreshFocused.value) {
                        serviceRefreshFocused.value = true
                    } else {
                        providerActionIndex.value = 0
                        serviceCardFocused.value = false
                        providerActionFocused.value = true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        serviceCardFocused.value = false
                        serviceRefreshFocused.value = false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> if (serviceRefreshFocused.value) {
                        if (
                            (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) &&
                            event.repeatCount == 0 &&
                            selectedServiceConnected &&
                            refreshingServiceId.value == null
                        ) {
                            // The id is captured so the completion clears refreshingServiceId only
                            // if it still names this service. That way a finished refresh does not
                            // clear a newer one.
                            val refreshedServiceId = selectedTvService.serviceId
                            refreshingServiceId.value = refreshedServiceId
                            onRefreshTvService(refreshedServiceId) {
                                if (refreshingServiceId.value == refreshedServiceId) refreshingServiceId.value = null
                            }
                        }
                    } else {
                        // OK or Right on the card opens the picker with the current service
                        // preselected.
                        servicePickerIndex.intValue = selectedServicePosition
                        servicePickerOpen.value = true
                    }
                }
            } else if (providerActionFocused.value) {
                // providerActionIndex stores an action id taken from providerActions, not a list
                // position. Navigation looks up its position with indexOf.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        providerActionFocused.value = false
                        serviceCardFocused.value = true
                    }
                    // Up from action 0 goes back to the refresh button. From other actions it
                    // steps back one entry, and a missing id clamps to the first entry.
                    KeyEvent.KEYCODE_DPAD_UP -> if (providerActionIndex.value == 0) {
                        providerActionFocused.value = false
                        serviceCardFocused.value = true
                        serviceRefreshFocused.value = true
                    } else {
                        providerActionIndex.value = providerActions[(providerActions.indexOf(providerActionIndex.value) - 1).coerceAtLeast(0)]
                    }
                    // Down wraps around. With actions [0, 1, 2, 3, 5], Down from 5 gives position
                    // (4 + 1) % 5 = 0, which is action 0; a missing id (-1) also lands on the
                    // first entry.
                    KeyEvent.KEYCODE_DPAD_DOWN -> providerActionIndex.value =
                        providerActions[(providerActions.indexOf(providerActionIndex.value) + 1) % providerActions.size]
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        providerActionFocused.value = false
                        serviceCardFocused.value = false
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> when (providerActionIndex.value) {
                        0 -> {
                            editServiceError.value = null
                            editServiceSubmitting.value = false
                            editServiceOpen.value = true
                        }
                        // Make-default is skipped when the service is already the default or a
                        // request is pending. A failure shows an error and a success clears
                        // nothing else.
                        1 -> if (!selectedServiceDefault && !makingDefault.value) {
                            makingDefault.value = true
                            defaultServiceError.value = null
                            onMakeDefaultTvService(selectedTvService.serviceId) { success ->
                                makingDefault.value = false
                                if (!success) defaultServiceError.value = "Couldn't save the default TV service."
                            }
                        }
                        2 -> {
                            addServiceError.value = null
                            addServiceSubmitting.value = false
                            addServiceEditorOpen.value = true
                        }
                        3 -> {
                            reconnectSubmitting.value = false
                            reconnectError.value = null
                            reconnectEditorOpen.value = true
                        }
                        // The removal confirmation opens only when removal is allowed and no
                        // make-default request is running, with choice 0 preselected.
                        5 -> if (canRemoveSelectedService && !makingDefault.value) {
                            removeServiceConfirmIndex.intValue = 0
                            removeServiceSubmitting.value = false
                            removeServiceError.value = null
                            removeServiceConfirmOpen.value = true
                        }
                    }
                }
            } else when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Section movement wraps in both directions. With six sections, Up from 0
                    // gives (0 − 1 + 6) % 6 = 5.
                    selectedIndex.intValue = (selectedIndex.intValue - 1 + sections.size) % sections.size
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    selectedIndex.intValue = (selectedIndex.intValue + 1) % sections.size
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (providerActionAvailable) {
                    providerActionIndex.value = 0
                    serviceCardFocused.value = true
                    serviceRefreshFocused.value = false
                    providerActionFocused.value = false
                } else if (selectedSection == SettingsSection.UPDATE) {
                    updateAccess.open(false) {
                        selectedIndex.intValue = sections.indexOf(SettingsSection.ABOUT)
                        requestFocusAfterAsyncResult(focusRequester, settingsMounted)
                    }
                } else if (
                    selectedSection == SettingsSection.ABOUT ||
                    selectedSection == SettingsSection.ACCOUNT
                ) {
                    inlinePaneFocused.value = true
                } else if (selectedSection == SettingsSection.BACKUP_RESTORE) {
                    backupRestoreOpen.value = true
                } else if (selectedSection == SettingsSection.GUIDE_LIVE) {
                    // The category manager opens on the first category row, or on row 0 when there
                    // are no managed categories. Any leftover move state is cleared.
                    categoryManagerIndex.intValue = if (managedCategoryOrder.isEmpty()) {
                        0
                    } else {
                        3
                    }
                    categoryMoveMode.value = false
                    categoryMoveDraft.value = emptyList()
                    categoryNotice.value = null
                    categoryManagerOpen.value = true
                }
                // Back on the section list, the outermost level, leaves settings through onBack.
                KeyEvent.KEYCODE_BACK -> onBack()
            }
            } // lineup sync gate passed
            } // pane entry gate passed
            } // category OK release
        }
        // The result is false only on the pass-through paths for the inline pane, backup/restore
        // and the open editors.
        return consumed
    }
}
