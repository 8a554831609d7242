/*
 * Renders full-screen live playback for one channel around a shared Media3 Player, and drives
 * tuning, overlays and remote-control input. Remembered holders hold the tuning progress:
 * candidate position, attempt nonce, ready flag and failure text. Effects keyed on those holders
 * start a primary timeout, report a final failure and observe the player, so moving to another
 * position or attempt restarts all three for the next stream address. Overlay state for the info
 * banner, stream details, channel browser strip, quick menu and favorite confirmation is mostly
 * keyed by browseContext and playbackKey, and every key press reaches one preview handler that
 * receives all of it. When interactionEnabled is false, input is ignored and the video shrinks
 * into the guide's preview slot.
 */
package net.zendalor.iptv.dev.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.update.LocalUpdateBannerAccess

private const val QUICK_BROWSER_REPEAT_INTERVAL_MS = 105L

private val ColorWithAlpha = AxisColors.glassStrong

@Composable
fun PlaybackScreen(
    player: Player,
    playbackSession: PlaybackSession,
    playbackRequestNonce: Int,
    liveReturnNonce: Int = 0,
    isPlaybackCurrent: () -> Boolean,
    channel: AxisChannel,
    playbackKey: ServiceChannelKey,
    epgSnapshot: ChannelEpgSnapshot?,
    preferredCandidateIndex: Int,
    channelBrowserChannels: List<AxisChannel>,
    savedFavoriteLineup: SavedFavoriteLineup,
    reorderContext: Any,
    browseCategory: String = "My Channels",
    browseContext: Any = reorderContext,
    favoriteChannels: List<AxisChannel>,
    favoriteSlotByChannelId: Map<String, Int>,
    snappedFavoriteSlots: Map<String, Int>,
    channelBrowserEpg: Map<String, ChannelEpgSnapshot>,
    onFavoriteOrderChanged: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    onChannelBrowserHighlight: (AxisChannel) -> Unit,
    onSelectChannelFromBrowser: (AxisChannel) -> Unit,
    recentChannels: () -> List<ServiceChannel>,
    onRecentChannel: (ServiceChannelKey) -> Unit,
    onPreviousChannel: () -> Unit,
    remindersAvailable: Boolean = false,
    lineupNotice: LineupNotice? = null,
    lineupMenu: LineupNotice? = lineupNotice,
    onReminders: () -> Unit = {},
    reminderCard: (@Composable (Boolean) -> Unit)? = null,
    quickMenuServiceNames: Map<String, String>,
    browsedServiceId: String,
    onBrowseQuickMenuService: (String) -> Unit,
    onSettings: () -> Unit,
    onGuide: () -> Unit,
    multiViewConnectionLimit: Int,
    onMultiView: () -> Unit,
    onConfirmFavoriteEdit: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    onChannelUp: () -> Unit,
    onChannelDown: () -> Unit,
    onTuneAlternate: (String) -> Unit,
    onRetuneCurrent: () -> Unit,
    onPlaybackReady: (Int) -> Unit,
    onFirstFrameRendered: () -> Unit,
    onFinalTuneFailure: () -> Boolean,
    interactionEnabled: Boolean = true,
    videoSurfaceEnabled: Boolean = true,
) {
    // Candidate stream addresses; without explicit candidates the primary and alternate URLs are used.
    val rawCandidates = remember(playbackKey, channel.streamCandidates, channel.streamUrl, channel.alternateStreamUrl) {
        // distinct() drops repeated addresses, so the same URL is not tried twice. If streamUrl
        // and alternateStreamUrl are both "x", the list is just ["x"], and a null alternate is
        // dropped by listOfNotNull.
        channel.streamCandidates
            .ifEmpty { listOfNotNull(channel.streamUrl, channel.alternateStreamUrl) }
            .distinct()
    }
    // The key is the pair of playbackKey and playbackRequestNonce, so a new request for the same
    // channel still counts as a change and the order is computed again with
    // preferredCandidateIndex.
    val candidateOrder = rememberPlaybackCandidateOrder(
        playbackKey to playbackRequestNonce,
        rawCandidates,
        preferredCandidateIndex,
    )
    // Shows or hides the bottom channel-info banner; the effect keyed on playbackReady is the main
    // writer.
    val infoVisible = remember { mutableStateOf(false) }
    val infoRefreshNonce = remember { mutableIntStateOf(0) }
    // Recreated as false whenever infoRefreshNonce is bumped, a new request arrives or the channel
    // changes, so a dismissal only holds for the current showing of the banner.
    val channelInfoDismissed = remember(infoRefreshNonce.intValue, playbackRequestNonce, playbackKey) {
        mutableStateOf(false)
    }
    val streamDetailsVisible = remember { mutableStateOf(false) }
    // -1 means no action is selected in the stream details panel. recentIndex is keyed on
    // actionIndex's value, so selecting a different action always resets the recent-channel
    // selection to -1.
    val actionIndex = remember(interactionEnabled, playbackKey) { mutableIntStateOf(-1) }
    val recentIndex = remember(actionIndex.intValue, interactionEnabled, playbackKey) { mutableIntStateOf(-1) }
    val fullscreenOk = remember(browseContext, playbackKey, interactionEnabled) { FullscreenOkPress() }
    // Keeps the newest recentChannels lambda, so the derivedStateOf below can call it without
    // being rebuilt when the caller passes a new lambda.
    val latestRecentChannels = rememberUpdatedState(recentChannels)
    // Recent channels are only read while stream details are open with an action selected. The
    // remembered derived state lives only inside this branch, so it is dropped whenever the branch
    // is left and the list falls back to empty.
    val recentServiceChannels = if (interactionEnabled && streamDetailsVisible.value && actionIndex.intValue >= 0) {
        val recents = remember { derivedStateOf { latestRecentChannels.value() } }
        recents.value
    } else {
        emptyList()
    }
    // With recentIndex at -1, or past the end of the list, this is null, so no recent channel
    // counts as selected.
    val selectedRecentChannel = recentServiceChannels.getOrNull(recentIndex.intValue)
    // Seeded once per player and channel key; the polling effect further down keeps it current
    // while interaction is enabled.
    val liveStreamDiagnostics = remember(player, playbackKey) {
        mutableStateOf(readLiveStreamDiagnostics(player, channel))
    }
    // Both restart at 0 for a new channel or request. Both are effect keys below, so changing
    // either one relaunches the timeout, failure and observer effects for the next attempt.
    val candidateOrderPosition = remember(playbackKey, playbackRequestNonce) { mutableIntStateOf(0) }
    val attemptNonce = remember(playbackKey, playbackRequestNonce) { mutableIntStateOf(0) }
    val finalFailure = remember(playbackKey, playbackRequestNonce) { mutableStateOf<String?>(null) }
    // Plain values read at composition. Callbacks started for one attempt get these fixed copies
    // together with the live holders, so each attempt carries its own position and nonce while the
    // holders move on.
    val callbackCandidatePosition = candidateOrderPosition.intValue
    val callbackAttemptNonce = attemptNonce.intValue
    // Starts true only when the player already owns one of this channel's candidates and is in
    // STATE_READY; in every other case it starts false and waits for the observer.
    val playbackReady = remember(playbackKey, playbackRequestNonce) {
        mutableStateOf(
            playerOwnsCandidate(playbackSession, isPlaybackCurrent, rawCandidates, player) &&
                player.playbackState == Player.STATE_READY,
        )
    }
    val latestBrowseContext = rememberUpdatedState(browseContext)
    // Only this exact literal counts as favorites browsing; any other category string, including a
    // differently spelled one, is treated as a normal lineup.
    val browsingFavorites = browseCategory == "My Channels"
    val channelNotifications = LocalChannelNotifications.current
    val currentRoutineNotice = channelNotifications.current
    // An expired notification counts as not visible, so it no longer holds back the lineup notice
    // or the reminder card.
    val routineNoticeVisible = currentRoutineNotice != null && !currentRoutineNotice.expired
    // A non-null lineup means the favorite confirmation is open. The value is cleared on any
    // change of channel, browse context, interaction mode or saved lineup.
    val favoriteEdit = remember(playbackKey, browseContext, interactionEnabled, savedFavoriteLineup) {
        mutableStateOf<SavedFavoriteLineup?>(null)
    }
    val favoriteEditVisible = favoriteEdit.value != null
    val favoriteConfirmIndex = remember { mutableIntStateOf(0) }
    val channelBrowserVisible = remember(browseContext) { mutableStateOf(false) }
    // Starts on the playing channel. indexOfFirst gives -1 when that channel is absent, which is
    // coerced to 0. The index is only recomputed when browseContext changes, not on a channel
    // change.
    val channelBrowserIndex = remember(browseContext) {
        mutableIntStateOf(channelBrowserChannels.indexOfFirst { it.id == channel.id }.coerceAtLeast(0))
    }
    // Used only as a key for the auto-hide effect: any change to it cancels the running countdown
    // and starts a fresh 5-second one.
    val channelBrowserActivity = remember(browseContext) { mutableIntStateOf(0) }
    val channelBrowserLogoNetworkEnabled = remember(browseContext) { mutableStateOf(false) }
    val lastQuickBrowserStepAt = remember(browseContext) { mutableStateOf(0L) }
    val quickMenuNavigation = remember(browseContext) { PlaybackQuickMenuNavigation() }
    // The menu counts as open on every navigation layer except CLOSED.
    val quickMenuVisible = quickMenuNavigation.layer != PlaybackQuickMenuNavigation.Layer.CLOSED
    // The list, lineup base and save callback are snapshots. Only the refresh effect replaces
    // them, and only while the menu is closed and not moving, so a reorder inside the open menu
    // works on a stable list and the matching save callback.
    val quickMenuChannels = remember(browseContext) { mutableStateOf(channelBrowserChannels) }
    val quickMenuLineupBase = remember(browseContext) { mutableStateOf(savedFavoriteLineup) }
    val quickMenuOrderSave = remember(browseContext) { mutableStateOf(onFavoriteOrderChanged) }
    val latestFavoriteChannels = rememberUpdatedState(favoriteChannels)
    // Unlike channelBrowserIndex, this index also resets when the playing channel changes. It
    // falls back to 0 when the channel is not in the list.
    val quickMenuIndex = remember(playbackKey, browseContext) {
        mutableIntStateOf(
            channelBrowserChannels
                .indexOfFirst { it.id == channel.id }
                .takeIf { it >= 0 }
                ?: 0,
        )
    }
    // Opens two rows above the highlighted channel so it isn't pinned to the top edge. Index 5
    // gives first item 3; index 1 gives max(0, -1) = 0.
    val quickChannelListState = remember(browseContext) {
        LazyListState(max(0, quickMenuIndex.intValue - 2), 0)
    }
    val quickServiceListState = remember(browseContext) { LazyListState() }
    val quickMenuMoveMode = remember(browseContext) { mutableStateOf(false) }
    val quickMenuMoveSaving = remember(browseContext) { mutableStateOf(false) }
    val favoriteReorder = remember(browseContext) { FavoriteReorderSession() }
    val quickMenuOkLongPressTriggered = remember(browseContext) { mutableStateOf(false) }
    val quickMenuOkLongPressJob = remember(browseContext) { mutableStateOf<Job?>(null) }
    val quickMenuOkPressDownTime = remember(browseContext) { mutableStateOf<Long?>(null) }
    val quickMenuConsumeOkUp = remember(browseContext) { mutableStateOf(false) }
    val quickMenuNotice = remember(browseContext) { mutableStateOf<String?>(null) }
    val quickMenuNoticeNonce = remember(browseContext) { mutableIntStateOf(0) }

    // favoriteReorder is recreated with browseContext. Leaving a browse context, or leaving
    // composition, therefore cancels a pending OK long-press job, retires held keys and clears the
    // reorder session.
    DisposableEffect(favoriteReorder) {
        onDispose {
            quickMenuOkLongPressJob.value?.cancel()
            quickMenuNavigation.retireKeys()
            favoriteReorder.cancel()
        }
    }

    val scope = rememberCoroutineScope()
    val liveFocusRequester = remember { FocusRequester() }
    val updateBannerAccess = LocalUpdateBannerAccess.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lineupShortcut = LineupNoticeShortcut.forPlayback(updateBannerAccess.visible)
    // The lineup notice is announced only when nothing else is on screen: any open overlay, a live
    // routine notice or a final failure keeps it hidden. The reminder card further down uses the
    // same gate.
    val lineupNoticeVisible = lineupNotice != null &&
        lineupNotice.announce &&
        interactionEnabled &&
        !quickMenuVisible &&
        !channelBrowserVisible.value &&
        !infoVisible.value &&
        !streamDetailsVisible.value &&
        !favoriteEditVisible &&
        !routineNoticeVisible &&
        finalFailure.value == null
    // Keyed on whether lineupMenu exists rather than on the object itself, so destinations are
    // rebuilt only when the lineup menu appears or disappears, not when its content changes.
    val quickMenuItems = remember(
        quickMenuServiceNames,
        updateBannerAccess.visible,
        remindersAvailable,
        lineupMenu != null,
    ) {
        quickMenuDestinations(
            quickMenuServiceNames.keys,
            updateBannerAccess.visible,
            remindersAvailable,
            lineupMenu != null,
        )
    }
    val quickMenuControlSelection = rememberQuickMenuControlSelection(browseContext, quickMenuItems, browsedServiceId)

    LaunchedEffect(playbackKey, quickMenuNavigation) {
        quickMenuNavigation.retireKeys()
    }

    // Keeps the highlighted row two rows from the top. The index is first clamped to the last
    // item: index 10 in an 8-item list becomes 7, which scrolls to 5. An empty list skips
    // scrolling altogether.
    LaunchedEffect(quickMenuIndex.intValue, playbackKey) {
        if (quickMenuChannels.value.isNotEmpty()) {
            quickChannelListState.scrollToItem(
                max(0, quickMenuIndex.intValue.coerceAtMost(quickMenuChannels.value.lastIndex) - 2),
            )
        }
    }

    // If the position has run past the end of candidateOrder, candidate 0 is used.
    val candidateIndex = candidateOrder.getOrNull(candidateOrderPosition.intValue) ?: 0
    val browsedChannel = channelBrowserChannels.getOrNull(channelBrowserIndex.intValue)
    val quickMenuChannel = quickMenuChannels.value.getOrNull(quickMenuIndex.intValue)
    val isFavorite = favoriteChannels.any { it.id == channel.id }

    // Refreshes the quick-menu list while it is closed, keeping the highlighted channel when possible.
    LaunchedEffect(channelBrowserChannels, savedFavoriteLineup, quickMenuVisible, quickMenuMoveMode.value) {
        if (!quickMenuVisible && !quickMenuMoveMode.value) {
            // The highlighted id is read before the list is swapped and looked up again in the new
            // list. If channel "B" moves from index 2 to 4, the highlight follows it to 4; if it
            // is gone, the playing channel is used, then 0.
            val selectedId = quickMenuChannels.value.getOrNull(quickMenuIndex.intValue)?.id
            quickMenuChannels.value = channelBrowserChannels
            quickMenuLineupBase.value = savedFavoriteLineup
            quickMenuOrderSave.value = onFavoriteOrderChanged
            quickMenuIndex.intValue = channelBrowserChannels
                .indexOfFirst { it.id == selectedId }
                .takeIf { it >= 0 }
                ?: channelBrowserChannels
                    .indexOfFirst { it.id == channel.id }
                    .takeIf { it >= 0 }
                ?: 0
        }
    }

    // Each nonce bump cancels the running delay and starts a new one, so a notice shown right
    // after another still stays up the full 1450 ms.
    LaunchedEffect(quickMenuNoticeNonce.intValue) {
        if (quickMenuNotice.value != null) {
            delay(1450L)
            quickMenuNotice.value = null
        }
    }

    // Re-runs on channel change, readiness change, refresh or a stream-details toggle. While
    // loading, the banner stays up with no timer. When playbackReady flips true, the relaunched
    // effect hides it after 3.5 s. Open stream details or a dismissal keep it hidden.
    LaunchedEffect(playbackKey, playbackReady.value, infoRefreshNonce.intValue, streamDetailsVisible.value) {
        if (streamDetailsVisible.value || channelInfoDismissed.value) {
            infoVisible.value = false
            return@LaunchedEffect
        }
        infoVisible.value = true
        if (playbackReady.value) {
            delay(3500L)
            infoVisible.value = false
        }
    }

    // Polls every 900 ms only while interaction is enabled. When interaction is disabled the loop
    // never starts and the last reading remains; the key change relaunches polling when
    // interaction is enabled again.
    LaunchedEffect(player, playbackKey, interactionEnabled) {
        while (interactionEnabled) {
            liveStreamDiagnostics.value = readLiveStreamDiagnostics(player, channel)
            delay(900L)
        }
    }

    // Any open or highlight change first turns logo loading off. Only a channel that stays
    // highlighted for 260 ms with the browser still open gets logos fetched from the network.
    LaunchedEffect(channelBrowserVisible.value, channelBrowserIndex.intValue) {
        channelBrowserLogoNetworkEnabled.value = false
        if (!channelBrowserVisible.value) return@LaunchedEffect
        delay(260L)
        if (channelBrowserVisible.value) {
            channelBrowserLogoNetworkEnabled.value = true
        }
    }

    // Hides the strip 5 s after it opens or after the last activity bump; closing it early cancels
    // the countdown.
    LaunchedEffect(channelBrowserVisible.value, channelBrowserActivity.intValue) {
        if (channelBrowserVisible.value) {
            delay(5000L)
            channelBrowserVisible.value = false
        }
    }

    // The default value of 0 never dismisses anything. Each positive nonce from the caller closes
    // every live overlay and resets the quick-menu and favorite state.
    LaunchedEffect(liveReturnNonce) {
        if (liveReturnNonce > 0) {
            dismissLiveOverlays(
                fullscreenOk, quickMenuNavigation, quickMenuOkLongPressJob, quickMenuOkLongPressTriggered,
                quickMenuConsumeOkUp, quickMenuMoveSaving, quickMenuChannel, favoriteReorder, quickMenuMoveMode,
                latestFavoriteChannels, quickMenuChannels, quickMenuIndex, favoriteEdit, favoriteConfirmIndex,
                actionIndex, recentIndex, channelInfoDismissed, streamDetailsVisible, channelBrowserVisible,
                channelBrowserLogoNetworkEnabled, infoVisible,
            )
        }
    }

    // Focusing the Box is what lets its onPreviewKeyEvent receive remote keys. When interaction is
    // off, held keys are retired instead, so none stay pending while the guide is on screen.
    LaunchedEffect(interactionEnabled, liveReturnNonce) {
        if (interactionEnabled) {
            liveFocusRequester.requestFocus()
        } else {
            quickMenuNavigation.retireKeys()
        }
    }

    // observePlaybackLifecycle must return the onDispose result. The binding is rebuilt when interaction
    // toggles, so the focus and key handling follows the current mode.
    DisposableEffect(lifecycleOwner, quickMenuNavigation, fullscreenOk, interactionEnabled) {
        observePlaybackLifecycle(lifecycleOwner, quickMenuNavigation, fullscreenOk, interactionEnabled, liveFocusRequester)
    }

    // A screen that is no longer current starts no timers. An empty candidate list fails at once
    // with a fixed message. Otherwise the timeout job is launched through the session and joined,
    // so this effect lasts as long as that job. The launch may return null, and then nothing is
    // awaited. Changing position or nonce relaunches the effect for the next candidate.
    LaunchedEffect(
        playbackKey,
        candidateOrderPosition.intValue,
        attemptNonce.intValue,
        playbackSession,
        reorderContext,
        playbackRequestNonce,
    ) {
        if (!playbackSession.isCurrent() || !isPlaybackCurrent()) return@LaunchedEffect
        if (rawCandidates.isEmpty()) {
            finalFailure.value = "No playable stream address was supplied by the TV service."
            return@LaunchedEffect
        }
        playbackSession.launch(this, "primary-timeout") { request ->
            playbackTimeoutRetry(
                request, player, rawCandidates, playbackReady, finalFailure, candidateOrder, onTuneAlternate,
                playbackSession, isPlaybackCurrent, callbackCandidatePosition, callbackAttemptNonce,
                candidateOrderPosition, attemptNonce, infoVisible,
            )
        }?.join()
    }

    // Reports only while the session is current and a failure message is set. Clearing the
    // message, or the session moving on, ends the report.
    LaunchedEffect(finalFailure.value, playbackSession, reorderContext, playbackRequestNonce) {
        if (finalFailure.value != null && playbackSession.isCurrent()) {
            playbackSession.launch(this, "primary-final-failure") { request ->
                playbackFinalFailure(
                    request, onFinalTuneFailure, playbackSession, isPlaybackCurrent, callbackCandidatePosition,
                    callbackAttemptNonce, candidateOrderPosition, attemptNonce, finalFailure,
                )
            }?.join()
        }
    }

    // The player observer is registered once per candidate position and attempt. observePlayback
    // must return the dispose result that unregisters it before the next attempt's observer is
    // added.
    DisposableEffect(
        player,
        playbackKey,
        candidateOrderPosition.intValue,
        attemptNonce.intValue,
        playbackSession,
        reorderContext,
        playbackRequestNonce,
    ) {
        observePlayback(
            player, rawCandidates, candidateOrder, callbackCandidatePosition, playbackSession, isPlaybackCurrent,
            callbackAttemptNonce, candidateOrderPosition, attemptNonce, onTuneAlternate, playbackReady, infoVisible,
            finalFailure, onPlaybackReady, candidateIndex, onFirstFrameRendered, fullscreenOk,
            quickMenuOkLongPressJob,
        )
    }

    // A new gate is made for each browse context and channel, so back-key state from one channel
    // never carries over to another.
    val backKeyGate = remember(browseContext, playbackKey) { PlaybackBackKeyGate() }

    // The back action is worked out from the overlay state before handleBack changes any of it, so
    // one press closes only the topmost thing.
    BackHandler(interactionEnabled) {
        val action = currentBackAction(
            favoriteEditVisible, quickMenuVisible, streamDetailsVisible, quickMenuMoveMode, channelBrowserVisible,
            infoVisible, quickMenuMoveSaving,
        )
        handleBack(
            quickMenuNavigation, onGuide, favoriteEdit, favoriteConfirmIndex, fullscreenOk, quickMenuOkLongPressJob,
            quickMenuOkLongPressTriggered, quickMenuConsumeOkUp, quickMenuMoveSaving, quickMenuChannel,
            favoriteReorder, quickMenuMoveMode, latestFavoriteChannels, quickMenuChannels, quickMenuIndex,
            actionIndex, recentIndex, channelInfoDismissed, streamDetailsVisible, channelBrowserVisible,
            channelBrowserLogoNetworkEnabled, infoVisible, action,
        )
    }

    // The Box is the single focus target for the screen. Losing focus retires held keys and clears
    // fullscreenOk, so a half-finished OK press cannot complete later.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background)
            .focusRequester(liveFocusRequester)
            .onFocusChanged {
                if (!it.hasFocus) {
                    quickMenuNavigation.retireKeys()
                    fullscreenOk.clear()
                }
            }
            .onPreviewKeyEvent { event ->
                PlaybackKeyHandler(
                    interactionEnabled, fullscreenOk, backKeyGate, onConfirmFavoriteEdit, channel,
                    selectedRecentChannel, onRecentChannel, multiViewConnectionLimit, favoriteChannels,
                    recentServiceChannels, channelBrowserChannels, onChannelUp, onChannelDown, quickMenuNavigation,
                    quickMenuItems, quickMenuVisible, browseContext, scope, quickMenuChannel,
                    onChannelBrowserHighlight, lineupNoticeVisible, lineupShortcut, lineupNotice, updateBannerAccess,
                    routineNoticeVisible, onGuide, onPreviousChannel, browsedChannel, playbackKey,
                    onSelectChannelFromBrowser, onRetuneCurrent, savedFavoriteLineup, favoriteEditVisible,
                    streamDetailsVisible, quickMenuMoveMode, channelBrowserVisible, infoVisible, quickMenuMoveSaving,
                    favoriteEdit, favoriteConfirmIndex, quickMenuOkLongPressJob, quickMenuOkLongPressTriggered,
                    quickMenuConsumeOkUp, favoriteReorder, latestFavoriteChannels, quickMenuChannels, quickMenuIndex,
                    actionIndex, recentIndex, channelInfoDismissed, channelBrowserLogoNetworkEnabled,
                    channelNotifications, quickMenuServiceNames, onBrowseQuickMenuService, onMultiView, onSettings,
                    remindersAvailable, onReminders, lineupMenu, quickMenuNotice, quickMenuNoticeNonce,
                    liveFocusRequester, channelBrowserIndex, channelBrowserActivity, playbackReady,
                    quickMenuControlSelection, onFavoriteOrderChanged, quickMenuLineupBase, quickMenuOrderSave,
                    quickMenuOkPressDownTime, browsingFavorites, latestBrowseContext, snappedFavoriteSlots,
                    infoRefreshNonce, finalFailure, lastQuickBrowserStepAt, playbackSession, isPlaybackCurrent,
                    callbackCandidatePosition, callbackAttemptNonce, candidateOrderPosition, attemptNonce,
                )(event)
            }
            .focusable(interactionEnabled),
    ) {
        // With the video surface disabled, no PlayerView and no frame host are created at all.
        if (videoSurfaceEnabled) {
            val playerViewBinding = rememberPlayerViewBinding()
            // A new host is made when the binding, player or session changes. The isCurrent lambda
            // lets the host check whether this session still owns playback, and disposal releases
            // the host.
            val surfaceFrameHost = remember(playerViewBinding, player, playbackSession) {
                FullscreenSurfaceFrameHost(player) { playbackSession.isCurrent() }
            }
            DisposableEffect(surfaceFrameHost) {
                onDispose { surfaceFrameHost.release() }
            }
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        // The frame host is attached only when the binding reports a fresh attach
                        // to this player; the update block repeats this check so a reused view is
                        // attached again.
                        setEnableComposeSurfaceSyncWorkaround(true)
                        if (playerViewBinding.attach(this, player)) {
                            surfaceFrameHost.attach(this)
                        }
                        // The controller is hidden and the view is not focusable, so remote keys
                        // stay with the Compose Box. The last frame is kept across player resets
                        // and the screen stays awake.
                        useController = false
                        keepScreenOn = true
                        setKeepContentOnPlayerReset(true)
                        isFocusable = false
                        isFocusableInTouchMode = false
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (interactionEnabled) {
                            Modifier
                        } else {
                            // Shrinks the live picture into the guide's preview slot.
                            Modifier
                                .offset(GuideLayoutMetrics.PREVIEW_START, GuideLayoutMetrics.PREVIEW_TOP)
                                .graphicsLayer {
                                    // Scaling from the top-left origin keeps the offset as the
                                    // picture's top-left corner, so the 30% picture sits exactly
                                    // at the preview slot.
                                    scaleX = 0.3f
                                    scaleY = 0.3f
                                    transformOrigin = TransformOrigin(0f, 0f)
                                }
                        },
                    ),
                onRelease = { view ->
                    releasePlaybackView(surfaceFrameHost, playerViewBinding, view)
                },
                update = { view ->
                    if (playerViewBinding.attach(view, player)) {
                        surfaceFrameHost.attach(view)
                    }
                },
            )
        }

        // The null check is repeated because lineupNoticeVisible alone does not smart-cast
        // lineupNotice to non-null.
        if (lineupNoticeVisible && lineupNotice != null) {
            PostNotice(NoticeSource.LINEUP) {
                LineupNoticeCard(notice = lineupNotice, shortcut = lineupShortcut, otherNotice = lineupMenu)
            }
        }

        // The Boolean tells the card whether it may show; it is the lineup notice gate without the
        // announce flag.
        reminderCard?.invoke(
            interactionEnabled &&
                !quickMenuVisible &&
                !channelBrowserVisible.value &&
                !infoVisible.value &&
                !streamDetailsVisible.value &&
                !favoriteEditVisible &&
                !routineNoticeVisible &&
                finalFailure.value == null,
        )

        LiveMenuOverlay(interactionEnabled && quickMenuVisible, Modifier.fillMaxSize()) {
            QuickMenuPanel(
                quickMenuNavigation, quickMenuServiceNames, browsedServiceId, playbackKey, multiViewConnectionLimit,
                favoriteChannels, updateBannerAccess, remindersAvailable, lineupMenu, quickServiceListState,
                browseCategory, favoriteSlotByChannelId, snappedFavoriteSlots, channelBrowserEpg,
                quickChannelListState, quickMenuControlSelection, quickMenuNotice, quickMenuChannels, quickMenuIndex,
                quickMenuMoveMode,
            )
        }

        // Shows whether the playing channel is already in the pending lineup and what snapped slot
        // it has there, if any.
        favoriteEdit.value?.let { lineup ->
            LiveFavoriteConfirmation(
                channel.displayName,
                lineup.ids.contains(channel.id.value),
                lineup.snaps[channel.id.value],
                favoriteConfirmIndex.intValue,
                Modifier.align(Alignment.Center),
            )
        }

        // Shown for any non-null failure; the failure text itself is not displayed here.
        if (finalFailure.value != null) {
            ErrorCard(
                Modifier.align(Alignment.Center),
                "That channel isn't responding right now.",
                "Streamlet is returning to the last working channel.",
            )
        }

        // The browser strip and the info banner share the same bottom slot, so the banner and
        // stream details are hidden while the strip is visible.
        AnimatedVisibility(
            visible = interactionEnabled && channelBrowserVisible.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 28.dp, end = 28.dp, bottom = 18.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            ChannelBrowserStrip(
                browsedChannel, channelBrowserEpg, savedFavoriteLineup, browsingFavorites, favoriteSlotByChannelId,
                snappedFavoriteSlots, browseCategory, channelBrowserLogoNetworkEnabled,
            )
        }

        AnimatedVisibility(
            visible = interactionEnabled && infoVisible.value && !channelBrowserVisible.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 28.dp, end = 28.dp, bottom = 18.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            LiveChannelInfo(
                channel, epgSnapshot, isFavorite, favoriteSlotByChannelId, snappedFavoriteSlots,
                liveStreamDiagnostics,
            )
        }

        LiveMenuOverlay(
            interactionEnabled && streamDetailsVisible.value && !channelBrowserVisible.value,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 28.dp, end = 28.dp, bottom = 18.dp),
        ) {
            StreamDetailsPanel(
                multiViewConnectionLimit, favoriteChannels, snappedFavoriteSlots, channel, isFavorite,
                recentServiceChannels, liveStreamDiagnostics, actionIndex, recentIndex,
            )
        }
    }
}

@Composable
internal fun LineupNoticeCard(
    notice: LineupNotice,
    shortcut: LineupNoticeShortcut,
    otherNotice: LineupNotice?,
) {
    // The other notice's entry is passed as well, which may be null, so the shortcut hint can
    // refer to it.
    LineupNoticeCard(notice, shortcut.hint(notice.entry, otherNotice?.entry))
}

/**
 * Registers this attempt's [PlaybackListener]; disposal removes it, clears the OK press and
 * cancels a pending OK long-press.
 */
private fun DisposableEffectScope.observePlayback(
    player: Player,
    rawCandidates: List<String>,
    candidateOrder: List<Int>,
    callbackCandidatePosition: Int,
    playbackSession: PlaybackSession,
    isPlaybackCurrent: () -> Boolean,
    callbackAttemptNonce: Int,
    candidateOrderPosition: MutableIntState,
    attemptNonce: MutableIntState,
    onTuneAlternate: (String) -> Unit,
    playbackReady: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    finalFailure: MutableState<String?>,
    onPlaybackReady: (Int) -> Unit,
    activeOriginalCandidateIndex: Int,
    onFirstFrameRendered: () -> Unit,
    fullscreenOk: FullscreenOkPress,
    quickMenuOkLongPressJob: MutableState<Job?>,
): DisposableEffectResult {
    val listener = PlaybackListener(
        rawCandidates, candidateOrder, callbackCandidatePosition, player, playbackSession, isPlaybackCurrent,
        callbackAttemptNonce, candidateOrderPosition, attemptNonce, onTuneAlternate, playbackReady, infoVisible,
        finalFailure, onPlaybackReady, activeOriginalCandidateIndex, onFirstFrameRendered,
    )
    player.addListener(listener)
    return PlaybackQuickMenuDisposable(fullscreenOk, player, listener, quickMenuOkLongPressJob)
}
