/*
 * Builds the guide's category browsing surface in Compose. It shows a channel list with a moving
 * selection, a search overlay fed by text or voice, favorite menus and reordering, category and
 * service drawers, and a half-hour time grid. Most UI state lives in remembered holders keyed by
 * the selected category, so switching category resets selection, menus and reorder sessions while
 * the search holders persist. Keys reach the surface through one preview key handler that receives
 * these holders and the callbacks, and the layout lambda reads the same holders to draw. Effects
 * keep the EPG window, search results and list scroll in step with the selection and query. Each
 * background search result is dropped unless the data owner, the open state and the query are all
 * still current.
 */
package net.zendalor.iptv.dev.ui

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

/**
 * Owns only UI state. Channels, EPG, favorites and drawer contents arrive as parameters, and every
 * change the user makes leaves through the on* callbacks. The favorite callbacks also take a
 * completion callback that receives a Boolean.
 */
@Composable
internal fun GuideCategorySurface(
    interactionEnabled: Boolean,
    allChannels: List<AxisChannel>,
    visibleChannels: List<AxisChannel>,
    currentChannelId: String,
    currentPlayingChannel: AxisChannel?,
    selectedCategory: String,
    initialSelectedIndex: Int,
    onPositionChanged: (AxisChannel, Int) -> Unit,
    isCategoryCurrent: () -> Boolean,
    serviceStatus: String,
    ownerLabel: String,
    drawerLabels: Map<String, String>,
    savedFavoriteLineup: SavedFavoriteLineup,
    favoriteChannelIds: Set<String>,
    favoriteSlotByChannelId: Map<String, Int>,
    snappedFavoriteSlots: Map<String, Int>,
    consumeInitialOkUp: Boolean,
    focusRestoreNonce: Int,
    onInitialOkUpConsumed: () -> Unit,
    epgByChannelId: Map<String, ChannelEpgSnapshot>,
    epgRevision: Int,
    searchIndex: AxisSearchIndex,
    isDataOwnerCurrent: () -> Boolean,
    searchEpgIndexing: Boolean,
    searchEpgStatus: String,
    reminderProgramIds: Set<String>,
    onToggleProgramReminder: (AxisChannel, ProviderEpgProgram) -> Unit,
    onEpgWindowChanged: (List<AxisChannel>) -> Unit,
    onSearchActivated: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    searchRequestNonce: Int,
    onSearchRequestHandled: () -> Unit,
    onSearchClosed: () -> Unit,
    onSearchDismissed: () -> Unit,
    timeOffsetSlots: Int,
    onTimeOffsetChange: (Int) -> Unit,
    categoryDrawerOpen: Boolean,
    serviceDrawerOpen: Boolean,
    serviceNames: Map<String, String>,
    ownerServiceId: String,
    focusedRailEntry: GuideDrawerNavigation.RailEntry?,
    onServiceFocusMove: (Int) -> Unit,
    onServiceSelected: (Boolean) -> Unit,
    onOpenServiceDrawer: () -> Unit,
    onCloseServiceDrawer: () -> Unit,
    drawerItems: List<String>,
    drawerCategoryIndex: Int,
    onDrawerIndexChange: (Int) -> Unit,
    onOpenCategoryDrawer: () -> Unit,
    onCloseCategoryDrawer: () -> Unit,
    onApplyDrawerSelection: (Boolean) -> Unit,
    onToggleFavorite: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    onFavoriteOrderChanged: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    onFavoriteSnapChanged: (String, Int?, (Boolean) -> Unit) -> Unit,
    onPreviewTune: (AxisChannel) -> Unit,
    onEnterFullscreen: () -> Unit,
    onNavigateBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onChangeProvider: () -> Unit,
) {
    // Single focus target for the whole surface. It is requested on first composition, after each
    // focus restore, before voice listening starts and after the keyboard closes.
    val guideFocusRequester = remember { FocusRequester() }
    // Wrapped in updated state so long-running effects and the key handler read the current
    // interactionEnabled rather than the value captured when they started.
    val guideOwnsInput = rememberUpdatedState(interactionEnabled)
    // A nonce of 0 means no restore was asked for. Each later increment re-launches the effect and
    // requests guide focus again.
    LaunchedEffect(focusRestoreNonce) {
        if (focusRestoreNonce > 0) {
            requestGuideFocus(guideFocusRequester, guideOwnsInput)
        }
    }
    // Displayed copy of visibleChannels, recreated per category. It follows new lists only through
    // the effect keyed on visibleChannels, which skips updates while a favorite move or the action
    // menu is active, so an edit in progress is not overwritten.
    val displayChannels = remember(selectedCategory) { mutableStateOf(visibleChannels) }
    // The lineup and the order-save callback are captured together with the displayed list, so a
    // save pairs with the lineup the user was actually editing.
    val displayedLineupBase = remember(selectedCategory) { mutableStateOf(savedFavoriteLineup) }
    val displayedOrderSave = remember(selectedCategory) { mutableStateOf(onFavoriteOrderChanged) }
    // Gives the back and key handlers the newest list even while displayChannels is held fixed.
    val latestVisibleChannels = rememberUpdatedState(visibleChannels)
    // Clamps into the list bounds. For example, 15 on a 10-channel list becomes 9, and any value
    // on an empty list becomes 0 because the upper bound is raised to 0.
    val initialIndex = initialSelectedIndex.coerceIn(0, (visibleChannels.size - 1).coerceAtLeast(0))
    // A new browse state per category, so the selected index restarts from initialIndex whenever
    // the category changes.
    val browseState = remember(selectedCategory) { GuideBrowseState(initialIndex) }
    val selectedIndex = browseState.selectedIndex
    // Created once per browse state and starts at that state's first visible index, so a category
    // switch also resets the scroll.
    val listState = remember(browseState) { LazyListState(browseState.initialFirstVisibleIndex) }
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val rootView = LocalView.current
    val searchFieldFocusRequester = remember { FocusRequester() }
    val searchOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchTextEditing = remember { mutableStateOf(false) }
    val searchHeaderControl = remember { mutableIntStateOf(0) }
    val searchResultsFocused = remember { mutableStateOf(false) }
    val searchResultIndex = remember { mutableIntStateOf(0) }
    val searchFilter = remember { mutableStateOf(AxisSearchFilter.ALL) }
    val searchVoiceError = remember { mutableStateOf<String?>(null) }
    val searchListening = remember { mutableStateOf(false) }
    val searchAutoFocusResults = remember { mutableStateOf(false) }
    val voiceStartNonce = remember { mutableIntStateOf(0) }
    val searchResults = remember { mutableStateOf(emptyList<AxisSearchResult>()) }
    // Recomputed only when the raw results or the filter change.
    val searchVisibleResults = remember(searchResults.value, searchFilter.value) {
        filterAxisSearchResults(searchResults.value, searchFilter.value)
    }
    // Null when the displayed list is empty or the index falls outside it.
    val selectedChannel = displayChannels.value.getOrNull(selectedIndex.intValue)
    // Reports selection and scroll position whenever either changes. Nothing is reported while
    // there is no selected channel.
    LaunchedEffect(selectedCategory, selectedChannel?.id, listState.firstVisibleItemIndex) {
        if (selectedChannel != null) {
            onPositionChanged(selectedChannel, listState.firstVisibleItemIndex)
        }
    }
    // Clamps the result index before reading it. With no visible results the range collapses to
    // 0..0, getOrNull(0) returns null, and the preview falls through to the next candidate.
    val focusedSearchResult = searchVisibleResults.getOrNull(
        searchResultIndex.intValue.coerceIn(0, (searchVisibleResults.size - 1).coerceAtLeast(0))
    )
    // Preview order is the focused search hit, then the selected channel, then the playing
    // channel, then the first displayed channel.
    val previewChannel = focusedSearchResult?.channel
        ?: selectedChannel
        ?: currentPlayingChannel
        ?: displayChannels.value.firstOrNull()

    // Category roots of the current channel and of up to 16 favorites, used to rank search hits.
    val searchPreferredCategoryRoots: Set<String> = remember(allChannels, currentChannelId, favoriteChannelIds) {
        // Insertion order is kept, so the current channel's root comes first. Favorites follow in
        // allChannels order, not set order. The final filter also drops a blank root taken from
        // the current channel.
        buildSet {
            allChannels.firstOrNull { it.id.value == currentChannelId }?.let {
                add(axisSearchCategoryRoot(it.category))
            }
            allChannels.asSequence()
                .filter { favoriteChannelIds.contains(it.id.value) }
                .take(16)
                .map { axisSearchCategoryRoot(it.category) }
                .filter { it.isNotBlank() }
                .forEach { add(it) }
        }.filterTo(LinkedHashSet()) { it.isNotBlank() }
    }
    // Re-armed as false for every category.
    val okReleaseArmed = remember(selectedCategory) { mutableStateOf(false) }
    // Keyed on consumeInitialOkUp as well, so a new value for that flag re-seeds this holder.
    val consumeNextOkUp = remember(selectedCategory, consumeInitialOkUp) { mutableStateOf(consumeInitialOkUp) }
    // One gate per category. The dispose effect keyed on category and gate resets it when either
    // changes.
    val okGate = remember(selectedCategory) { GuideCategoryOkGate() }
    val channelNotifications = LocalChannelNotifications.current
    val favoriteActionMenuOpen = remember(selectedCategory) { mutableStateOf(false) }
    val favoriteActionIndex = remember(selectedCategory) { mutableIntStateOf(0) }
    val favoriteActionChannelId = remember(selectedCategory) { mutableStateOf<String?>(null) }
    // Recreated when the category or interactionEnabled changes. It is also cleared on pause and
    // whenever the surface loses focus, so a press started earlier cannot carry over.
    val fullscreenOkPress = remember(selectedCategory, interactionEnabled) { FullscreenOkPress() }
    LifecycleResumeEffect(fullscreenOkPress) {
        onPauseOrDispose { fullscreenOkPress.clear() }
    }
    val guidePopup = remember(selectedCategory) { mutableStateOf<Pair<AxisChannel, SavedFavoriteLineup>?>(null) }
    val guidePopupIndex = remember(selectedCategory) { mutableIntStateOf(0) }
    val favoriteMoveMode = remember(selectedCategory) { mutableStateOf(false) }
    val favoriteMoveDirty = remember(selectedCategory) { mutableStateOf(false) }
    // One reorder session per category. The dispose effect clears it when the category changes or
    // the surface leaves composition.
    val favoriteReorderSession = remember(selectedCategory) { FavoriteReorderSession() }
    DisposableEffect(favoriteReorderSession) {
        onDispose { favoriteReorderSession.cancel() }
    }
    // Id of a channel whose move was just committed. The list-adoption effect uses it as its
    // selection anchor and clears it only once that id is found in the new list.
    val favoriteMoveCommittedId = remember(selectedCategory) { mutableStateOf<String?>(null) }
    val actionChannelId = favoriteActionChannelId.value
    // Counts as snapped only when an action menu has a channel and that channel has an entry in
    // snappedFavoriteSlots.
    val favoriteActionChannelSnapped = actionChannelId != null && snappedFavoriteSlots.containsKey(actionChannelId)
    // Snapped favorites offer one menu action fewer.
    val favoriteActionCount = if (favoriteActionChannelSnapped) 2 else 3
    val scope = rememberCoroutineScope()
    // Null when recognition is unavailable. Every voice path checks for null, so voice search
    // simply does nothing in that case. A new context creates a new recognizer.
    val speechRecognizer = remember(context) {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else {
            null
        }
    }
    // A grant bumps voiceStartNonce, which starts listening through the nonce effect. A denial
    // stops the listening state and shows an error message.
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            voiceStartNonce.intValue = voiceStartNonce.intValue + 1
        } else {
            searchListening.value = false
            searchVoiceError.value = "Microphone permission is needed for voice search."
        }
    }
    // Hands the listener the search holders and guide focus so recognition callbacks can update
    // query, index and listening state. The recognizer is destroyed when it is replaced or the
    // surface leaves composition.
    DisposableEffect(speechRecognizer) {
        speechRecognizer?.setRecognitionListener(
            GuideCategoryVoiceListener(
                searchListening,
                searchVoiceError,
                guideFocusRequester,
                guideOwnsInput,
                searchQuery,
                searchResultIndex,
                searchAutoFocusResults,
            )
        )
        onDispose { speechRecognizer?.destroy() }
    }
    // The dismiss effect exists only while search is open. Closing search removes it, and
    // onDispose then calls the latest onSearchDismissed. The same happens if the whole surface
    // leaves while search is open.
    if (searchOpen.value) {
        val latestOnSearchDismissed = rememberUpdatedState(onSearchDismissed)
        DisposableEffect(Unit) {
            onDispose { latestOnSearchDismissed.value() }
        }
    }
    // Nonce 0 is the initial value and is ignored. The request is acknowledged before text search
    // begins.
    LaunchedEffect(searchRequestNonce) {
        if (searchRequestNonce > 0) {
            onSearchRequestHandled()
            beginTextSearch(
                onSearchActivated,
                onCloseCategoryDrawer,
                speechRecognizer,
                scope,
                favoriteMoveMode,
                favoriteActionMenuOpen,
                searchOpen,
                searchFilter,
                searchListening,
                searchHeaderControl,
                searchResultsFocused,
                searchVoiceError,
                searchTextEditing,
                searchFieldFocusRequester,
                keyboardController,
                guideOwnsInput,
            )
        }
    }
    // Skips the initial nonce of 0 and runs only when a recognizer exists. A new bump cancels this
    // effect, including a pending delay, so only the newest request starts listening.
    LaunchedEffect(voiceStartNonce.intValue) {
        if (voiceStartNonce.intValue == 0 || speechRecognizer == null) {
            return@LaunchedEffect
        }
        searchVoiceError.value = null
        keyboardController?.hide()
        requestGuideFocus(guideFocusRequester, guideOwnsInput)
        // Any earlier session is cancelled, and the 350 ms pause follows before a new one starts.
        speechRecognizer.cancel()
        delay(350L)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Search channels & programs")
        }
        // Listening is set before the start call and reverted with an error message if
        // startListening throws.
        searchListening.value = true
        runCatching { speechRecognizer.startListening(intent) }
            .onFailure {
                searchListening.value = false
                searchVoiceError.value = "Voice search couldn't start. Try keyboard search."
            }
    }
    // Runs the search in two stages: channels at once, then programs after a short pause. Any key
    // change cancels the running effect, including its delay. After each background step the
    // result is applied only if owner, open state and query still match.
    LaunchedEffect(searchIndex, searchOpen.value, searchQuery.value, favoriteChannelIds, searchPreferredCategoryRoots) {
        if (!searchOpen.value || searchQuery.value.isBlank()) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        val query = searchQuery.value
        val immediateChannels = withContext(Dispatchers.Default) {
            buildAxisChannelSearchResults(query, searchIndex, favoriteChannelIds, currentChannelId, searchPreferredCategoryRoots)
        }
        if (isDataOwnerCurrent() && searchOpen.value && searchQuery.value == query) {
            searchResults.value = immediateChannels
        }
        // A single-character query such as "a" gets channel results only. Two or more normalized
        // characters go on to program search.
        if (normalizeAxisSearchText(query).length < 2) {
            return@LaunchedEffect
        }
        // Program search waits briefly so fast typing does not run it for every key.
        delay(120L)
        if (!isDataOwnerCurrent() || !searchOpen.value || searchQuery.value != query) {
            return@LaunchedEffect
        }
        // Reported only after the pause and only for queries that reach program search.
        onSearchQueryChanged(query)
        val programResults = withContext(Dispatchers.Default) {
            buildAxisProgramSearchResults(query, searchIndex, favoriteChannelIds, currentChannelId, searchPreferredCategoryRoots)
        }
        if (isDataOwnerCurrent() && searchOpen.value && searchQuery.value == query) {
            searchResults.value = mergeAxisSearchResults(immediateChannels, programResults)
        }
    }
    // Re-runs the open search when the guide data changes.
    LaunchedEffect(searchIndex, searchOpen.value, epgRevision) {
        if (!searchOpen.value || searchQuery.value.isBlank()) {
            return@LaunchedEffect
        }
        val query = searchQuery.value
        val (channelResults, programResults) = withContext(Dispatchers.Default) {
            searchChannelsAndPrograms(query, searchIndex, favoriteChannelIds, currentChannelId, searchPreferredCategoryRoots)
        }
        if (isDataOwnerCurrent() && searchOpen.value && searchQuery.value == query) {
            searchResults.value = if (normalizeAxisSearchText(query).length < 2) {
                channelResults
            } else {
                mergeAxisSearchResults(channelResults, programResults)
            }
        }
    }
    // Each new query resets focus to the first result and the filter to ALL.
    LaunchedEffect(searchQuery.value) {
        searchResultIndex.intValue = 0
        searchFilter.value = AxisSearchFilter.ALL
    }
    // Keeps the index in range after the filter or the result count changes. For example, index 7
    // with 3 visible results becomes 2.
    LaunchedEffect(searchFilter.value, searchVisibleResults.size) {
        searchResultIndex.intValue = searchResultIndex.intValue
            .coerceIn(0, (searchVisibleResults.size - 1).coerceAtLeast(0))
    }
    // Fires once results appear: it focuses the first result and clears the flag. If no results
    // arrive, the flag stays set.
    LaunchedEffect(searchAutoFocusResults.value, searchVisibleResults.size) {
        if (searchAutoFocusResults.value && searchVisibleResults.isNotEmpty()) {
            searchResultIndex.intValue = 0
            searchResultsFocused.value = true
            searchAutoFocusResults.value = false
        }
    }
    // Requests EPG for up to 8 distinct channels from the results. The effect is keyed on result
    // count, so a different list of the same size does not trigger it again.
    LaunchedEffect(searchOpen.value, searchQuery.value, searchResults.value.size) {
        if (searchOpen.value && searchQuery.value.isNotBlank()) {
            val resultChannels = searchResults.value.asSequence()
                .map { it.channel }
                .distinctBy { it.id }
                .take(8)
                .toList()
            if (resultChannels.isNotEmpty()) {
                onEpgWindowChanged(resultChannels)
            }
        }
    }
    // Outside favorite editing, adopt the new channel list and keep the selection on the same channel.
    LaunchedEffect(visibleChannels, savedFavoriteLineup, favoriteMoveMode.value, favoriteActionMenuOpen.value) {
        if (!favoriteMoveMode.value && !favoriteActionMenuOpen.value) {
            val committedId = favoriteMoveCommittedId.value
            val anchorId = committedId
                ?: displayChannels.value.getOrNull(selectedIndex.intValue)?.id?.value
                ?: visibleChannels.getOrNull(initialSelectedIndex)?.id?.value
            displayChannels.value = visibleChannels
            displayedLineupBase.value = savedFavoriteLineup
            displayedOrderSave.value = onFavoriteOrderChanged
            val anchorIndex = visibleChannels.indexOfFirst { it.id.value == anchorId }
            selectedIndex.intValue = anchorIndex.takeIf { it >= 0 }
                ?: selectedIndex.intValue.coerceIn(0, (visibleChannels.size - 1).coerceAtLeast(0))
            if (committedId != null && anchorIndex >= 0) {
                favoriteMoveCommittedId.value = null
            }
        }
    }
    // Once the IME has been seen and then hidden, text editing ends and focus returns to the guide.
    LaunchedEffect(searchOpen.value, searchTextEditing.value) {
        if (!searchOpen.value || !searchTextEditing.value) {
            return@LaunchedEffect
        }
        // Editing ends only after the keyboard has been seen and then hidden, because it may not
        // be shown yet when editing starts. Missing root insets count as hidden. The loop polls
        // every 75 ms.
        var imeSeen = false
        while (searchOpen.value && searchTextEditing.value) {
            val imeVisible = ViewCompat.getRootWindowInsets(rootView)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (imeVisible) {
                imeSeen = true
            } else if (imeSeen) {
                searchTextEditing.value = false
                searchHeaderControl.intValue = 0
                requestGuideFocus(guideFocusRequester, guideOwnsInput)
                break
            }
            delay(75L)
        }
    }
    // A fresh back-key gate is created whenever interactionEnabled changes.
    val backKeyGate = remember(interactionEnabled) { GuideBackKeyGate() }
    // Works only while interaction is enabled. It first derives the back action from current
    // drawer, popup, search and favorite state, then hands it to handleBack along with every
    // holder it may reset.
    BackHandler(enabled = interactionEnabled) {
        val backAction = currentBackAction(
            serviceDrawerOpen,
            categoryDrawerOpen,
            guidePopup,
            searchOpen,
            searchTextEditing,
            favoriteActionMenuOpen,
            favoriteMoveMode,
            favoriteMoveDirty,
        )
        handleBack(
            fullscreenOkPress,
            keyboardController,
            onNavigateBack,
            guidePopup,
            guidePopupIndex,
            searchTextEditing,
            searchHeaderControl,
            guideFocusRequester,
            guideOwnsInput,
            searchOpen,
            speechRecognizer,
            onSearchClosed,
            searchListening,
            searchResultsFocused,
            searchFilter,
            searchVoiceError,
            searchQuery,
            searchResults,
            favoriteActionMenuOpen,
            favoriteActionChannelId,
            favoriteReorderSession,
            favoriteMoveMode,
            displayChannels,
            selectedIndex,
            favoriteMoveDirty,
            latestVisibleChannels,
            favoriteMoveCommittedId,
            backAction,
        )
    }
    // Resets the OK gate and clears a pending fullscreen press when the category changes or the
    // surface leaves composition.
    DisposableEffect(selectedCategory, okGate) {
        onDispose {
            okGate.retire()
            fullscreenOkPress.clear()
        }
    }
    // Start of the current half-hour slot, shifted by the guide's time offset.
    val nowSeconds = System.currentTimeMillis() / 1000L
    // Example: nowSeconds 1000000 leaves a remainder of 1000, so the slot starts at 999000. An
    // offset of 2 gives 1002600, and an offset of -1 gives 997200.
    val guideWindowStart = nowSeconds - nowSeconds % 1800L + timeOffsetSlots * 1800L
    // Refreshed every 30 seconds by the loop below, which first requests guide focus once.
    val guideClock = remember { mutableStateOf(formatGuideClock(System.currentTimeMillis())) }
    LaunchedEffect(Unit) {
        requestGuideFocus(guideFocusRequester, guideOwnsInput)
        while (true) {
            guideClock.value = formatGuideClock(System.currentTimeMillis())
            delay(30000L)
        }
    }
    // Lets the first run per category record the starting selection without scrolling.
    val selectionHasMoved = remember(selectedCategory) { mutableStateOf(false) }
    // The first run only records the initial selection; later selection changes scroll the list.
    LaunchedEffect(browseState, selectedIndex.intValue) {
        if (displayChannels.value.isEmpty()) {
            return@LaunchedEffect
        }
        if (!selectionHasMoved.value) {
            selectionHasMoved.value = true
            return@LaunchedEffect
        }
        listState.scrollToItem(max(0, selectedIndex.intValue - 2))
    }
    // Requests EPG from 3 rows above the selection to 6 below, with the end index exclusive. Index
    // 20 of 100 gives rows 17 to 26, and index 1 of 5 gives rows 0 to 4. Changing the time offset
    // asks again.
    LaunchedEffect(selectedIndex.intValue, displayChannels.value, timeOffsetSlots) {
        if (displayChannels.value.isEmpty()) {
            return@LaunchedEffect
        }
        val start = max(0, selectedIndex.intValue - 3)
        val end = min(displayChannels.value.size, selectedIndex.intValue + 7)
        onEpgWindowChanged(displayChannels.value.subList(start, end))
    }
    // While moving favorites in "My Channels", slot numbers are worked out from the displayed
    // order and the snapped slots. Otherwise the saved mapping is used.
    val effectiveFavoriteSlots = remember(
        displayChannels.value,
        snappedFavoriteSlots,
        favoriteMoveMode.value,
        selectedCategory,
        favoriteSlotByChannelId,
    ) {
        if (favoriteMoveMode.value && selectedCategory == "My Channels") {
            resolveProspectiveMyChannelSlots(displayChannels.value, snappedFavoriteSlots)
        } else {
            favoriteSlotByChannelId
        }
    }
    // Kept in updated state so the key handler always calls a lambda that reads the newest drawer
    // flags, search results, time offset and holders.
    val guideKeyContext = rememberUpdatedState {
        resolveGuideTarget(
            guideOwnsInput,
            isCategoryCurrent,
            isDataOwnerCurrent,
            categoryDrawerOpen,
            serviceDrawerOpen,
            searchVisibleResults,
            guidePopup,
            favoriteActionMenuOpen,
            favoriteMoveMode,
            favoriteMoveDirty,
            searchOpen,
            searchResultsFocused,
            searchTextEditing,
            searchResultIndex,
            displayChannels,
            selectedIndex,
            timeOffsetSlots,
        )
    }
    // The focus requester and the preview key handler are attached before focusable, so focus
    // requests and keys reach this node before its children. Losing focus clears a pending
    // fullscreen press.
    val surfaceModifier = Modifier
        .fillMaxSize()
        .focusRequester(guideFocusRequester)
        .onFocusChanged {
            if (!it.hasFocus) {
                fullscreenOkPress.clear()
            }
        }
        .onPreviewKeyEvent(
            GuideCategorySurfaceKeyHandler(
                interactionEnabled,
                fullscreenOkPress,
                backKeyGate,
                ownerServiceId,
                selectedCategory,
                okGate,
                onInitialOkUpConsumed,
                isCategoryCurrent,
                isDataOwnerCurrent,
                searchVisibleResults,
                favoriteActionCount,
                categoryDrawerOpen,
                serviceDrawerOpen,
                selectedChannel,
                timeOffsetSlots,
                epgByChannelId,
                guideWindowStart,
                onServiceFocusMove,
                focusedRailEntry,
                onServiceSelected,
                onCloseServiceDrawer,
                onDrawerIndexChange,
                drawerCategoryIndex,
                drawerItems,
                onApplyDrawerSelection,
                onOpenServiceDrawer,
                onTimeOffsetChange,
                onOpenCategoryDrawer,
                guidePopup,
                searchOpen,
                searchTextEditing,
                favoriteActionMenuOpen,
                favoriteMoveMode,
                favoriteMoveDirty,
                keyboardController,
                onNavigateBack,
                guidePopupIndex,
                searchHeaderControl,
                guideFocusRequester,
                guideOwnsInput,
                speechRecognizer,
                onSearchClosed,
                searchListening,
                searchResultsFocused,
                searchFilter,
                searchVoiceError,
                searchQuery,
                searchResults,
                favoriteActionChannelId,
                favoriteReorderSession,
                displayChannels,
                selectedIndex,
                latestVisibleChannels,
                favoriteMoveCommittedId,
                consumeNextOkUp,
                savedFavoriteLineup,
                scope,
                guideKeyContext,
                onToggleFavorite,
                channelNotifications,
                onSearchActivated,
                onCloseCategoryDrawer,
                searchFieldFocusRequester,
                context,
                microphonePermissionLauncher,
                voiceStartNonce,
                searchResultIndex,
                onPreviewTune,
                okReleaseArmed,
                favoriteActionIndex,
                snappedFavoriteSlots,
                onFavoriteSnapChanged,
                favoriteSlotByChannelId,
                displayedLineupBase,
                displayedOrderSave,
                onToggleProgramReminder,
            )
        )
        .focusable(interactionEnabled)
    // The layout lambda gets the same holders the key handler changes, plus the layout's own
    // scope, so a key press is reflected on the next recomposition.
    GuideSurfaceLayout(modifier = surfaceModifier) {
        guideSurfaceBody(
            focusedSearchResult,
            previewChannel,
            reminderProgramIds,
            epgByChannelId,
            guideWindowStart,
            searchOpen,
            ownerLabel,
            selectedCategory,
            favoriteActionChannelSnapped,
            favoriteActionMenuOpen,
            favoriteActionIndex,
            favoriteMoveMode,
            serviceDrawerOpen,
            serviceNames,
            focusedRailEntry,
            ownerServiceId,
            categoryDrawerOpen,
            drawerItems,
            drawerLabels,
            drawerCategoryIndex,
            searchVisibleResults,
            favoriteChannelIds,
            currentChannelId,
            searchEpgIndexing,
            searchEpgStatus,
            timeOffsetSlots,
            interactionEnabled,
            searchFieldFocusRequester,
            keyboardController,
            guideOwnsInput,
            searchQuery,
            searchTextEditing,
            searchResultsFocused,
            searchHeaderControl,
            searchListening,
            searchVoiceError,
            searchAutoFocusResults,
            guideFocusRequester,
            guideClock,
            searchResults,
            searchResultIndex,
            searchFilter,
            listState,
            displayChannels,
            selectedIndex,
            effectiveFavoriteSlots,
            snappedFavoriteSlots,
            serviceStatus,
            guidePopup,
            guidePopupIndex,
        )
    }
}
