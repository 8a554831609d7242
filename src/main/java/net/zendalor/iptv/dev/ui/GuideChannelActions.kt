/*
 * Provides the guide screen's helpers for long-press channel actions, Back-key handling and
 * choosing which element should hold focus. The screen owns all Compose state holders and passes
 * them in, and these functions read and change them directly. A hold on a channel enters through
 * showChannelActions. In the "My Channels" list it opens the channel menu; in any other list it
 * changes lineup membership, where a removal is only staged in pendingMove. Back presses are
 * classified by currentBackAction and then carried out by handleBack.
 */
package net.zendalor.iptv.dev.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel

/**
 * Forwards the caller's added flag to membershipResult, together with whether the channel's id is
 * currently absent from the lineup ids.
 */
internal fun onMembershipChanged(
    presentation: RoutineNotificationPresentation,
    channel: AxisChannel,
    lineup: SavedFavoriteLineup,
    added: Boolean,
) = presentation.membershipResult(channel.displayName, !lineup.ids.contains(channel.id.value), added)

internal fun confirmRemoval(
    isKeyboardOpen: () -> Boolean,
    isSearchOpen: () -> Boolean,
    lineup: SavedFavoriteLineup,
    press: FullscreenOkPress,
    pendingMove: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    favoriteIndex: MutableIntState,
    channel: AxisChannel,
) {
    // Continues only when both open-state callbacks return true and the channel belongs to the
    // lineup; in every other case no state changes.
    if (!isKeyboardOpen() || !isSearchOpen() || !lineup.ids.contains(channel.id.value)) return
    press.clear()
    // The removal is staged, not applied: the channel–lineup pair waits in pendingMove, and the
    // DISMISS_SNAPPED_REMOVAL Back action sets it back to null.
    pendingMove.value = channel to lineup
    favoriteIndex.intValue = 0
}

internal fun handleMembershipHold(
    lineup: SavedFavoriteLineup,
    isKeyboardOpen: () -> Boolean,
    isSearchOpen: () -> Boolean,
    press: FullscreenOkPress,
    pendingMove: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    favoriteIndex: MutableIntState,
    onFavoriteChanged: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    presentation: RoutineNotificationPresentation,
    channel: AxisChannel,
) {
    // Membership decides the path: a member goes to a staged removal, and a non-member goes to
    // saveMembershipChange, which receives the same open-state callbacks.
    if (lineup.ids.contains(channel.id.value)) {
        confirmRemoval(isKeyboardOpen, isSearchOpen, lineup, press, pendingMove, favoriteIndex, channel)
    } else {
        saveMembershipChange(isKeyboardOpen, isSearchOpen, onFavoriteChanged, presentation, channel, lineup)
    }
}

internal fun showChannelActions(
    listTitle: String,
    lineup: SavedFavoriteLineup,
    press: FullscreenOkPress,
    selectedKey: MutableState<String?>,
    selectedIndex: MutableIntState,
    menuOpen: MutableState<Boolean>,
    isKeyboardOpen: () -> Boolean,
    isSearchOpen: () -> Boolean,
    pendingMove: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    favoriteIndex: MutableIntState,
    onFavoriteChanged: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    presentation: RoutineNotificationPresentation,
    channel: AxisChannel,
) {
    // The list title is compared as an exact string, so any other title, however close, takes the
    // membership-hold path.
    if (listTitle == "My Channels") {
        // In "My Channels" a hold on a channel outside the lineup is ignored; a member opens the
        // menu keyed by its id string with the selection reset to the first entry.
        if (!lineup.ids.contains(channel.id.value)) return

        press.clear()
        selectedKey.value = channel.id.value
        selectedIndex.intValue = 0
        menuOpen.value = true
    } else {
        handleMembershipHold(
            lineup, isKeyboardOpen, isSearchOpen, press, pendingMove, favoriteIndex,
            onFavoriteChanged, presentation, channel,
        )
    }
}

/**
 * Reduces the screen state to the flags that guideBackAction takes; text entry counts only while
 * search is open, so search closed with text entry true passes false.
 */
internal fun currentBackAction(
    serviceDrawerOpen: Boolean,
    categoryDrawerOpen: Boolean,
    lineupEdit: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    searchOpen: MutableState<Boolean>,
    searchTextEditing: MutableState<Boolean>,
    favoriteActionMenuOpen: MutableState<Boolean>,
    favoriteMoveMode: MutableState<Boolean>,
    favoriteMoveSaving: MutableState<Boolean>,
) = guideBackAction(
    lineupEdit.value != null,
    searchOpen.value && searchTextEditing.value,
    searchOpen.value,
    favoriteActionMenuOpen.value,
    favoriteMoveMode.value,
    favoriteMoveSaving.value,
    when {
        // Services wins when both drawers are open, and GRID applies only when neither is open.
        serviceDrawerOpen -> GuideDrawerNavigation.Level.SERVICES
        categoryDrawerOpen -> GuideDrawerNavigation.Level.CATEGORIES
        else -> GuideDrawerNavigation.Level.GRID
    },
)

internal fun handleBack(
    press: FullscreenOkPress,
    keyboard: SoftwareKeyboardController?,
    closeUserSheetOrExit: () -> Unit,
    lineupEdit: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    favoriteIndex: MutableIntState,
    searchTextEditing: MutableState<Boolean>,
    channelIndex: MutableIntState,
    gridFocus: FocusRequester,
    isOverlayBlocked: State<Boolean>,
    searchOpen: MutableState<Boolean>,
    speechRecognizer: SpeechRecognizer?,
    clearSpeechReplayPending: () -> Unit,
    isSearchResultsOpen: MutableState<Boolean>,
    isSearchFocused: MutableState<Boolean>,
    searchFilter: MutableState<AxisSearchFilter>,
    searchQuery: MutableState<String?>,
    lastSearchQuery: MutableState<String>,
    searchResults: MutableState<List<AxisSearchResult>>,
    favoriteActionMenuOpen: MutableState<Boolean>,
    favoriteMenuChannelKey: MutableState<String?>,
    reorderSession: FavoriteReorderSession,
    favoriteMoveMode: MutableState<Boolean>,
    favoriteOrder: MutableState<List<AxisChannel>>,
    favoriteMoveIndex: MutableIntState,
    isMoveDirty: MutableState<Boolean>,
    favoriteChannels: State<List<AxisChannel>>,
    movingChannelKey: MutableState<String?>,
    action: GuideBackAction,
) {
    // Every branch, NONE included, starts by clearing the press.
    press.clear()
    when (action) {
        GuideBackAction.CANCEL_MOVE -> {
            cancelFavoriteMove(
                reorderSession,
                favoriteMoveMode,
                favoriteOrder,
                favoriteMoveIndex,
                isMoveDirty,
                favoriteChannels,
                movingChannelKey,
            )
        }
        GuideBackAction.DISMISS_SNAPPED_REMOVAL -> {
            lineupEdit.value = null
            // Uses the same favoriteIndex reset that confirmRemoval applies when it stages the
            // removal.
            favoriteIndex.intValue = 0
        }
        GuideBackAction.DISMISS_MENU -> {
            favoriteActionMenuOpen.value = false
            // The menu's channel key is cleared with the flag, so the next menu starts with no
            // channel selected.
            favoriteMenuChannelKey.value = null
        }
        GuideBackAction.DISMISS_SEARCH -> {
            // DISMISS_SEARCH does nothing when search is already closed.
            if (searchOpen.value) {
                closeSearch(
                    speechRecognizer,
                    keyboard,
                    press,
                    clearSpeechReplayPending,
                    isSearchResultsOpen,
                    searchTextEditing,
                    isSearchFocused,
                    channelIndex,
                    searchFilter,
                    searchQuery,
                    lastSearchQuery,
                    searchResults,
                    searchOpen,
                    gridFocus,
                    isOverlayBlocked,
                )
            }
        }
        GuideBackAction.DISMISS_KEYBOARD -> {
            // Only the keyboard and text entry close; search stays open, the channel index goes
            // back to 0 and focus is requested for the grid, with the overlay state passed along.
            keyboard?.hide()
            searchTextEditing.value = false
            channelIndex.intValue = 0
            requestGuideFocus(gridFocus, isOverlayBlocked)
        }
        // These three actions share one handler, so which drawer or exit follows is left to
        // closeUserSheetOrExit.
        GuideBackAction.OPEN_CATEGORIES,
        GuideBackAction.OPEN_SERVICES,
        GuideBackAction.EXIT,
        -> closeUserSheetOrExit()
        GuideBackAction.NONE -> Unit
    }
}

// Identifies the element to keep focused: a search result or a grid channel,
// or null while any overlay or input mode blocks the guide.
internal fun resolveGuideTarget(
    routineNotificationsEnabled: State<Boolean>,
    isKeyboardOpen: () -> Boolean,
    isSearchOpen: () -> Boolean,
    isRoutineFinaleOpen: Boolean,
    isRecordingFinaleOpen: Boolean,
    searchResults: List<AxisSearchResult>,
    pendingMove: State<Pair<AxisChannel, SavedFavoriteLineup>?>,
    isMenuOpen: State<Boolean>,
    isFavoriteMoving: State<Boolean>,
    isConfirmOpen: State<Boolean>,
    isSearchMode: State<Boolean>,
    hasSearchHit: State<Boolean>,
    isTextEntryOpen: State<Boolean>,
    searchIndex: MutableIntState,
    gridChannels: State<List<AxisChannel>>,
    gridIndex: MutableIntState,
    token: Int,
): Any? {
    // A single blocking condition gives null: notifications disabled, either callback returning
    // false, a finale open, a staged removal, the menu, a favorite move or a confirm dialog.
    if (
        !routineNotificationsEnabled.value
        || !isKeyboardOpen()
        || !isSearchOpen()
        || isRoutineFinaleOpen
        || isRecordingFinaleOpen
        || pendingMove.value != null
        || isMenuOpen.value
        || isFavoriteMoving.value
        || isConfirmOpen.value
    ) return null

    return if (isSearchMode.value) {
        // In search mode a target exists only with a hit and with text entry closed.
        if (!hasSearchHit.value || isTextEntryOpen.value) return null
        // getOrNull turns an index outside the list into null; for example, index 5 with 3 results
        // gives no target.
        val result = searchResults.getOrNull(searchIndex.intValue) ?: return null
        "search" to result.key
    } else {
        // The grid key pairs the channel id with the token, and Pair equality compares both, so
        // the same channel with a new token counts as a different target.
        val channel = gridChannels.value.getOrNull(gridIndex.intValue) ?: return null
        "grid" to (channel.id.value to token)
    }
}
