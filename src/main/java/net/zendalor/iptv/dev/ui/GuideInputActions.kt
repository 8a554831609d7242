/*
 * Helpers that drive the channel guide's input: returning focus to the guide, opening text or
 * voice search, reordering favorites and saving or cancelling that reorder, and saving channel
 * membership. The caller owns every state holder and passes it in, and each function changes those
 * holders in a fixed order. Guide focus is requested only while guideOwnsInputState is true.
 * Search will not open while a favorite move or the membership editor is active. A reorder is
 * applied to displayedChannels first and then submitted through FavoriteReorderSession, whose
 * callback either keeps the new order or restores favoriteChannels.
 */
package net.zendalor.iptv.dev.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel

/**
 * Does nothing when the guide does not own input, so focus stays wherever it currently is.
 */
internal fun requestGuideFocus(
    requester: FocusRequester,
    guideOwnsInputState: State<Boolean>
) {
    if (guideOwnsInputState.value) {
        requester.requestFocus()
    }
}

/**
 * Because of && short-circuiting, isAllowed is not evaluated when isReady returns false.
 */
internal fun activateGuideChannel(
    isReady: () -> Boolean,
    isAllowed: () -> Boolean,
    onActivate: (AxisChannel) -> Unit,
    channel: AxisChannel
) {
    if (isReady() && isAllowed()) {
        onActivate(channel)
    }
}

/**
 * Returns every search holder to its closed defaults, then runs onClosed and hands focus back to
 * the guide.
 */
internal fun closeSearch(
    recognizer: SpeechRecognizer?,
    keyboardController: SoftwareKeyboardController?,
    okPress: FullscreenOkPress,
    onClosed: () -> Unit,
    voiceListening: MutableState<Boolean>,
    textInputActive: MutableState<Boolean>,
    filterMenuOpen: MutableState<Boolean>,
    searchMode: MutableIntState,
    searchFilter: MutableState<AxisSearchFilter>,
    searchMessage: MutableState<String?>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<AxisSearchResult>>,
    searchOpen: MutableState<Boolean>,
    guideFocusRequester: FocusRequester,
    guideOwnsInputState: State<Boolean>
) {
    // Voice capture and the soft keyboard are stopped before the state flips, so neither stays
    // active after search is closed.
    recognizer?.cancel()
    keyboardController?.hide()
    okPress.clear()
    voiceListening.value = false
    textInputActive.value = false
    filterMenuOpen.value = false
    // Mode 0 is the value beginTextSearch sets, and requestVoiceSearch sets 1.
    searchMode.intValue = 0
    searchFilter.value = AxisSearchFilter.ALL
    searchMessage.value = null
    searchQuery.value = ""
    searchResults.value = emptyList()
    searchOpen.value = false
    onClosed()
    requestGuideFocus(guideFocusRequester, guideOwnsInputState)
}

/**
 * Opens search in text mode; onSearchOpened runs and the filter resets only on first open, so
 * switching from voice to text keeps the chosen filter.
 */
internal fun beginTextSearch(
    onSearchActivated: () -> Unit,
    onCloseCategoryDrawer: () -> Unit,
    speechRecognizer: SpeechRecognizer?,
    scope: CoroutineScope,
    favoriteMoveMode: MutableState<Boolean>,
    favoriteActionMenuOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    searchFilter: MutableState<AxisSearchFilter>,
    searchListening: MutableState<Boolean>,
    searchHeaderControl: MutableIntState,
    searchResultsFocused: MutableState<Boolean>,
    searchVoiceError: MutableState<String?>,
    searchTextEditing: MutableState<Boolean>,
    searchFieldFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    guideOwnsInput: State<Boolean>
) {
    if (!favoriteMoveMode.value && !favoriteActionMenuOpen.value) {
        if (!searchOpen.value) {
            onSearchActivated()
            searchFilter.value = AxisSearchFilter.ALL
        }
        onCloseCategoryDrawer()
        speechRecognizer?.cancel()
        searchListening.value = false
        searchOpen.value = true
        searchHeaderControl.intValue = 0
        searchResultsFocused.value = false
        searchVoiceError.value = null
        searchTextEditing.value = true
        // The keyboard is shown only if the guide still owns input after the delay and the focus
        // request reports success.
        scope.launch {
            // Give the search field a moment to be composed before focusing it.
            delay(80L)
            if (guideOwnsInput.value && searchFieldFocusRequester.requestFocus()) {
                keyboardController?.show()
            }
        }
    }
}

/**
 * Opens search in voice mode with three outcomes: no recognizer shows a message, granted
 * permission starts listening, otherwise the RECORD_AUDIO permission is requested.
 */
internal fun requestVoiceSearch(
    onSearchActivated: () -> Unit,
    onCloseCategoryDrawer: () -> Unit,
    keyboardController: SoftwareKeyboardController?,
    speechRecognizer: SpeechRecognizer?,
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    favoriteMoveMode: MutableState<Boolean>,
    favoriteActionMenuOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    searchFilter: MutableState<AxisSearchFilter>,
    searchTextEditing: MutableState<Boolean>,
    searchHeaderControl: MutableIntState,
    searchResultsFocused: MutableState<Boolean>,
    searchVoiceError: MutableState<String?>,
    guideFocusRequester: FocusRequester,
    guideOwnsInput: State<Boolean>,
    voiceStartNonce: MutableIntState
) {
    if (!favoriteMoveMode.value && !favoriteActionMenuOpen.value) {
        if (!searchOpen.value) {
            onSearchActivated()
            searchFilter.value = AxisSearchFilter.ALL
        }
        onCloseCategoryDrawer()
        keyboardController?.hide()
        searchTextEditing.value = false
        searchOpen.value = true
        searchHeaderControl.intValue = 1
        searchResultsFocused.value = false
        searchVoiceError.value = null
        // Focus goes to the guide rather than the search field, since voice mode has no text
        // entry.
        requestGuideFocus(guideFocusRequester, guideOwnsInput)
        // Search stays open in voice mode, showing only the unavailable message.
        if (speechRecognizer == null) {
            searchVoiceError.value = "Voice search isn't available on this device."
            return
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Bumping the counter starts a new listening session.
            voiceStartNonce.intValue = voiceStartNonce.intValue + 1
            return
        }
        // The grant or denial arrives through the launcher's own callback, not here.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Swaps the focused channel with the unlocked channel offset steps away among unlocked channels
 * only. Example: A, B (locked), C, D with focus 0 and offset +1 gives movableIndices [0, 2, 3],
 * position 0, targetPosition 1, targetIndex 2, resulting in C, B, A, D with focus 2.
 */
internal fun moveFavoriteInGuide(
    lockedChannelIds: Map<String, Int>,
    favoriteMoveActive: MutableState<Boolean>,
    displayedChannels: MutableState<List<AxisChannel>>,
    focusedIndex: MutableIntState,
    offset: Int
) {
    // At least two channels keep lastIndex at 1 or more, so the coerceIn range below is valid.
    if (favoriteMoveActive.value && displayedChannels.value.size >= 2) {
        val currentIndex = focusedIndex.intValue.coerceIn(0, displayedChannels.value.lastIndex)
        // A locked focused channel cannot be moved at all.
        if (!lockedChannelIds.containsKey(displayedChannels.value[currentIndex].id.value)) {
            // Locked channels keep their place; the focused channel swaps with a movable neighbour.
            val movableIndices = displayedChannels.value.indices.filter { index ->
                !lockedChannelIds.containsKey(displayedChannels.value[index].id.value)
            }
            val position = movableIndices.indexOf(currentIndex)
            if (position >= 0) {
                // Clamping means an offset past either end stops at the first or last movable
                // slot.
                val targetPosition = (offset + position).coerceIn(0, movableIndices.lastIndex)
                // Equal positions happen when the focus is already at an end, so nothing changes.
                if (targetPosition != position) {
                    val targetIndex = movableIndices[targetPosition]
                    // A fresh list is assigned so observers of displayedChannels see the change.
                    val reordered = displayedChannels.value.toMutableList()
                    val moved = reordered[targetIndex]
                    reordered[targetIndex] = reordered[currentIndex]
                    reordered[currentIndex] = moved
                    displayedChannels.value = reordered
                    focusedIndex.intValue = targetIndex
                }
            }
        }
    }
}

/**
 * Discards the local reorder and restores the saved order, keeping focus on the same channel by
 * id.
 */
internal fun cancelFavoriteMove(
    session: FavoriteReorderSession,
    favoriteMoveActive: MutableState<Boolean>,
    displayedChannels: MutableState<List<AxisChannel>>,
    focusedIndex: MutableIntState,
    savingOrder: MutableState<Boolean>,
    favoriteChannels: State<List<AxisChannel>>,
    lastMovedChannelId: MutableState<String?>
) {
    if (!favoriteMoveActive.value) {
        return
    }
    // Captured before the list is replaced, because the index refers to the reordered list.
    val pendingId = displayedChannels.value.getOrNull(focusedIndex.intValue)?.id
    session.cancel()
    savingOrder.value = false
    val orderedChannels = favoriteChannels.value
    displayedChannels.value = orderedChannels
    // If the id is missing, the old index is clamped; for example, index 5 with three channels
    // becomes 2, and an empty list gives 0.
    focusedIndex.intValue = orderedChannels
        .indexOfFirst { channel -> channel.id == pendingId }
        .takeIf { index -> index >= 0 }
        ?: focusedIndex.intValue.coerceIn(0, (orderedChannels.size - 1).coerceAtLeast(0))
    lastMovedChannelId.value = null
    favoriteMoveActive.value = false
}

/**
 * savingOrder blocks a second submit while one is pending; the full displayed id order is sent.
 */
internal fun saveFavoriteMove(
    session: FavoriteReorderSession,
    favoriteMoveActive: MutableState<Boolean>,
    savingOrder: MutableState<Boolean>,
    displayedChannels: MutableState<List<AxisChannel>>,
    focusedIndex: MutableIntState,
    presentation: RoutineNotificationPresentation,
    lastMovedChannelId: MutableState<String?>,
    favoriteChannels: State<List<AxisChannel>>
) {
    if (favoriteMoveActive.value && !savingOrder.value) {
        val pendingId = displayedChannels.value.getOrNull(focusedIndex.intValue)?.id?.value
        savingOrder.value = true
        // The callback ends move mode whether or not the save succeeded.
        val submitted = session.submit(displayedChannels.value.map { channel -> channel.id.value }) { result ->
            savingOrder.value = false
            favoriteMoveActive.value = false
            // Only a successful save records which channel was just placed.
            lastMovedChannelId.value = if (result) pendingId else null
            if (!result) {
                // On failure the saved favorites replace the local order, and focus is restored
                // the same way as on cancel.
                displayedChannels.value = favoriteChannels.value
                focusedIndex.intValue = displayedChannels.value
                    .indexOfFirst { it.id.value == pendingId }
                    .takeIf { index -> index >= 0 }
                    ?: focusedIndex.intValue.coerceIn(
                        0,
                        (displayedChannels.value.size - 1).coerceAtLeast(0)
                    )
            }
            presentation.lineupResult(
                if (result) "Channel order saved." else "The lineup changed. Review the order and try again.",
                result
            )
        }
        // When submit is refused, only savingOrder is cleared, so move mode stays active with the
        // local order.
        if (!submitted) {
            savingOrder.value = false
        }
    }
}

/**
 * Uses the same readiness gate as activateGuideChannel; the completion passed to onSave forwards
 * the saved flag to presentation.membershipResult.
 */
internal fun saveMembershipChange(
    isCategoryCurrent: () -> Boolean,
    isDataOwnerCurrent: () -> Boolean,
    onToggleFavorite: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    presentation: RoutineNotificationPresentation,
    channel: AxisChannel,
    currentLineup: SavedFavoriteLineup
) {
    if (isCategoryCurrent() && isDataOwnerCurrent()) {
        onToggleFavorite(channel, currentLineup) { saved ->
            onMembershipChanged(presentation, channel, currentLineup, saved)
        }
    }
}
