/*
 * Helper functions and composables for a live playback screen: saving or rolling back a reorder of
 * the favorite lineup, moving on to the next stream source after a player error, acting on back
 * presses, and drawing the menu and overlay content. All state is passed in as Compose state
 * holders, so these functions only read and write values the caller owns. For source failover,
 * observePlayer registers a Player.Listener whose onPlayerError calls tryNextCandidate, which
 * advances candidateIndex and attemptNumber and then calls playCandidate; every player callback
 * first checks ownsAttempt against the captured generation values. For back presses,
 * currentBackAction turns the current flags into a PlaybackBackAction and handleBack carries it
 * out, using dismissLiveOverlays for a full reset. The two DisposableEffectScope helpers return
 * onDispose blocks that remove their observer or listener, so they must run inside a
 * DisposableEffect.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.update.UpdateBannerAccess

/**
 * Sends the ids of the draft order and the moved channel's id to onMovePersisted, then waits for
 * its callback to report success or failure before changing any move state.
 */
private fun saveFavoriteMove(
    lineupState: State<List<AxisChannel>>,
    lineupDraft: MutableState<List<AxisChannel>>,
    moveActive: MutableState<Boolean>,
    movingFlag: MutableState<Boolean>,
    movingId: AxisChannelId?,
    movingIndex: MutableIntState,
    statusText: MutableState<String?>,
    lineupVersion: MutableIntState,
    onMovePersisted: (List<AxisChannelId>, AxisChannelId?, (Boolean) -> Unit) -> Unit,
) {
    // The draft is captured before the call, so the ids sent are the order as it stood when the
    // save started.
    val draftFavorites = lineupDraft.value
    onMovePersisted(
        draftFavorites.map { it.id },
        movingId,
    ) { persisted ->
        movingFlag.value = false
        moveActive.value = false
        if (!persisted) {
            // Fall back to the stored lineup and keep the moved channel selected
            // when it is still part of it.
            lineupDraft.value = lineupState.value
            // Example: if the moved channel is at index 3 in the restored lineup, movingIndex
            // becomes 3. If the channel is gone, the old index is clamped instead: an index of 7
            // with 5 channels becomes 4. With an empty lineup, coerceAtLeast(0) keeps the upper
            // bound at 0 rather than -1, which avoids an invalid range in coerceIn, so the index
            // becomes 0.
            movingIndex.intValue = lineupDraft.value.indexOfFirst { channel ->
                channel.id == movingId
            }.takeIf { it >= 0 } ?: movingIndex.intValue.coerceIn(
                0,
                (lineupDraft.value.size - 1).coerceAtLeast(0),
            )
        }
        statusText.value = if (persisted) {
            "ORDER SAVED"
        } else {
            "LINEUP CHANGED — MOVE NOT SAVED"
        }
        // The counter is incremented for both outcomes, so anything reading it sees a change even
        // when the restored list equals the previous one.
        lineupVersion.intValue += 1
    }
}

/**
 * OK in move mode: submits the draft order through the reorder session, once per edit.
 */
internal fun saveFavoriteMove(
    browseFavorites: Boolean,
    quickChannel: AxisChannel?,
    session: FavoriteReorderSession,
    moveMode: MutableState<Boolean>,
    moveSaving: MutableState<Boolean>,
    channels: MutableState<List<AxisChannel>>,
    latestChannels: State<List<AxisChannel>>,
    index: MutableIntState,
    quickMenuNotice: MutableState<String?>,
    quickMenuNoticeNonce: MutableIntState,
) {
    if (!browseFavorites || !moveMode.value || moveSaving.value) return
    moveSaving.value = true
    saveFavoriteMove(
        latestChannels, channels, moveSaving, moveMode, quickChannel?.id, index, quickMenuNotice,
        quickMenuNoticeNonce,
    ) { ids, _, done ->
        if (!session.submit(ids.map { it.value }, done)) done(false)
    }
}

/**
 * candidateOrder holds indexes into streamUrls in the order sources are tried, and candidateIndex
 * is the position reached in candidateOrder, not an index into streamUrls.
 */
internal fun tryNextCandidate(
    candidateOrder: List<Int>,
    playCandidate: (String) -> Unit,
    streamUrls: List<String>,
    session: PlaybackSession,
    isCurrent: () -> Boolean,
    generation: Int,
    attemptGeneration: Int,
    candidateIndex: MutableIntState,
    attemptNumber: MutableIntState,
    loadingState: MutableState<Boolean>,
    showInfo: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    message: String?,
) {
    // An error that arrives after the session, generation or attempt counters no longer pass
    // ownsAttempt is ignored completely, leaving loading, info and error state unchanged.
    if (!ownsAttempt(session, isCurrent, generation, attemptGeneration, candidateIndex, attemptNumber)) {
        return
    }
    loadingState.value = false
    showInfo.value = false
    // Example: with three candidates and candidateIndex at 1, the index moves to 2 and
    // streamUrls[candidateOrder[2]] is played. At index 2 there is nothing left to try, so the
    // message is shown. If candidateOrder points past the end of streamUrls, getOrNull gives null
    // and nothing is played.
    if (candidateIndex.intValue + 1 < candidateOrder.size) {
        // Start the next candidate source as a fresh attempt.
        candidateIndex.intValue += 1
        errorMessage.value = null
        // attemptNumber is incremented before playCandidate, so the new attempt starts with a
        // counter value different from the one that failed.
        attemptNumber.intValue += 1
        streamUrls.getOrNull(candidateOrder[candidateIndex.intValue])?.let(playCandidate)
        return
    }
    // The message can be null, because PlaybackException.message is nullable.
    errorMessage.value = message
}

/**
 * The attempt is owned while the session and the screen are current and the live position and
 * nonce still equal the values captured for the callback.
 */
internal fun ownsAttempt(
    session: PlaybackSession,
    isCurrent: () -> Boolean,
    generation: Int,
    attemptGeneration: Int,
    candidateIndex: MutableIntState,
    attemptNumber: MutableIntState,
): Boolean = session.isCurrent() && isCurrent() &&
    candidateIndex.intValue == generation && attemptNumber.intValue == attemptGeneration

/** The player's current media item is one of this channel's candidates. */
internal fun playerOwnsCandidate(
    session: PlaybackSession,
    isCurrent: () -> Boolean,
    streamUrls: List<String>,
    player: Player,
): Boolean = session.isCurrent() && isCurrent() &&
    player.currentMediaItem?.localConfiguration?.uri?.toString() in streamUrls

/** Owns the attempt, and the player holds the candidate at the captured position. */
internal fun playerOwnsAttempt(
    streamUrls: List<String>,
    candidateOrder: List<Int>,
    generation: Int,
    player: Player,
    session: PlaybackSession,
    isCurrent: () -> Boolean,
    attemptGeneration: Int,
    candidateIndex: MutableIntState,
    attemptNumber: MutableIntState,
): Boolean = ownsAttempt(session, isCurrent, generation, attemptGeneration, candidateIndex, attemptNumber) &&
    player.currentMediaItem?.localConfiguration?.uri?.toString() ==
    candidateOrder.getOrNull(generation)?.let(streamUrls::getOrNull)

/**
 * Drops the local reorder and restores the stored lineup, keeping the moved channel selected by
 * id.
 */
internal fun cancelFavoriteMove(
    quickChannel: AxisChannel?,
    session: FavoriteReorderSession,
    moveMode: MutableState<Boolean>,
    moveSaving: MutableState<Boolean>,
    latestChannels: State<List<AxisChannel>>,
    channels: MutableState<List<AxisChannel>>,
    index: MutableIntState,
) {
    if (!moveMode.value) return
    session.cancel()
    moveSaving.value = false
    channels.value = latestChannels.value
    index.intValue = channels.value.indexOfFirst { it.id == quickChannel?.id }
        .takeIf { it >= 0 } ?: index.intValue.coerceIn(0, (channels.value.size - 1).coerceAtLeast(0))
    moveMode.value = false
}

/**
 * Closes every overlay and returns to plain fullscreen playback. It also sets both quick-menu OK
 * flags to true and clears favoriteEdit and favoriteConfirmIndex. A pending move is cancelled only
 * when no save is in progress; a move that is being saved is left alone.
 */
internal fun dismissLiveOverlays(
    fullscreenOkPress: FullscreenOkPress,
    quickMenuNavigation: PlaybackQuickMenuNavigation,
    quickMenuOkLongPressJob: MutableState<Job?>,
    quickMenuOkLongPressTriggered: MutableState<Boolean>,
    quickMenuConsumeOkUp: MutableState<Boolean>,
    moveSaving: MutableState<Boolean>,
    quickMenuChannel: AxisChannel?,
    reorderSession: FavoriteReorderSession,
    quickMenuMoveMode: MutableState<Boolean>,
    latestFavoriteChannels: State<List<AxisChannel>>,
    quickMenuChannels: MutableState<List<AxisChannel>>,
    quickMenuIndex: MutableIntState,
    favoriteEdit: MutableState<SavedFavoriteLineup?>,
    favoriteConfirmIndex: MutableIntState,
    actionIndex: MutableIntState,
    recentIndex: MutableIntState,
    channelInfoDismissed: MutableState<Boolean>,
    streamDetailsVisible: MutableState<Boolean>,
    channelBrowserVisible: MutableState<Boolean>,
    channelBrowserLogoNetworkEnabled: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
) {
    fullscreenOkPress.clear()
    // Any pending OK long-press job is cancelled and cleared, so a later press does not act on a
    // timer started earlier.
    quickMenuOkLongPressJob.value?.cancel()
    quickMenuOkLongPressJob.value = null
    quickMenuOkLongPressTriggered.value = true
    quickMenuConsumeOkUp.value = true
    if (!moveSaving.value) {
        cancelFavoriteMove(
            quickMenuChannel,
            reorderSession,
            quickMenuMoveMode,
            moveSaving,
            latestFavoriteChannels,
            quickMenuChannels,
            quickMenuIndex,
        )
    }
    favoriteEdit.value = null
    favoriteConfirmIndex.intValue = 0
    actionIndex.intValue = -1
    recentIndex.intValue = -1
    channelInfoDismissed.value = true
    streamDetailsVisible.value = false
    channelBrowserVisible.value = false
    channelBrowserLogoNetworkEnabled.value = false
    quickMenuNavigation.close()
    infoVisible.value = false
}

/**
 * On ON_STOP, retires the quick menu's keys and clears any pending OK press. On ON_RESUME,
 * requests focus only when refocusOnResume is set. The observer is removed when the effect is
 * disposed, so restarting the effect does not leave duplicate observers behind.
 */
internal fun DisposableEffectScope.observePlaybackLifecycle(
    lifecycleOwner: LifecycleOwner,
    quickMenuNavigation: PlaybackQuickMenuNavigation,
    fullscreenOkPress: FullscreenOkPress,
    refocusOnResume: Boolean,
    focusRequester: FocusRequester,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            quickMenuNavigation.retireKeys()
            fullscreenOkPress.clear()
        }
        if (event == Lifecycle.Event.ON_RESUME && refocusOnResume) {
            focusRequester.requestFocus()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Each effect attaches one listener that captures generation, attemptGeneration and channelIndex
 * as they were when the effect started. Callbacks from a listener that no longer owns the attempt
 * are dropped by the ownsAttempt checks.
 */
private fun DisposableEffectScope.observePlayer(
    player: Player,
    candidateOrder: List<Int>,
    streamUrls: List<String>,
    generation: Int,
    session: PlaybackSession,
    isCurrent: () -> Boolean,
    attemptGeneration: Int,
    candidateIndex: MutableIntState,
    attemptNumber: MutableIntState,
    playCandidate: (String) -> Unit,
    loadingState: MutableState<Boolean>,
    showInfo: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onReady: (Int) -> Unit,
    channelIndex: Int,
    onFirstFrame: () -> Unit,
    fullscreenOkPress: FullscreenOkPress,
    backExitJob: MutableState<Job?>,
): DisposableEffectResult {
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!ownsAttempt(session, isCurrent, generation, attemptGeneration, candidateIndex, attemptNumber)) {
                return
            }
            // The flag is the ready flag tryNextCandidate clears: only STATE_READY sets it, as in
            // PlaybackListener.
            loadingState.value = playbackState == Player.STATE_READY
            if (playbackState == Player.STATE_READY) {
                onReady(channelIndex)
            }
        }

        override fun onRenderedFirstFrame() {
            if (ownsAttempt(session, isCurrent, generation, attemptGeneration, candidateIndex, attemptNumber)) {
                onFirstFrame()
            }
        }

        // There is no ownership check here because tryNextCandidate performs one before doing
        // anything else.
        override fun onPlayerError(error: PlaybackException) {
            tryNextCandidate(
                candidateOrder,
                playCandidate,
                streamUrls,
                session,
                isCurrent,
                generation,
                attemptGeneration,
                candidateIndex,
                attemptNumber,
                loadingState,
                showInfo,
                errorMessage,
                error.message,
            )
        }
    }
    player.addListener(listener)
    // Besides removing the listener, disposal clears the pending OK press and cancels the
    // back-exit job, so neither outlives this player binding.
    return onDispose {
        fullscreenOkPress.clear()
        player.removeListener(listener)
        backExitJob.value?.cancel()
        backExitJob.value = null
    }
}

/**
 * Reads the current state values when the back press happens. The values are passed in
 * playbackBackAction's own order, which differs from this function's parameter order:
 * quickMenuOpen comes fourth, after the move flag.
 */
internal fun currentBackAction(
    favoriteEditVisible: Boolean,
    quickMenuOpen: Boolean,
    streamDetailsVisible: MutableState<Boolean>,
    moveActive: MutableState<Boolean>,
    channelBrowserVisible: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    moveSaving: MutableState<Boolean>,
): PlaybackBackAction = playbackBackAction(
    favoriteEditVisible,
    streamDetailsVisible.value,
    moveActive.value,
    quickMenuOpen,
    channelBrowserVisible.value,
    infoVisible.value,
    moveSaving.value,
)

/**
 * Carries out the chosen action. Only DISMISS_DETAILS does the full reset; the other branches each
 * change just one piece of state.
 */
internal fun handleBack(
    quickMenuNavigation: PlaybackQuickMenuNavigation,
    openGuide: () -> Unit,
    favoriteEdit: MutableState<SavedFavoriteLineup?>,
    favoriteConfirmIndex: MutableIntState,
    fullscreenOkPress: FullscreenOkPress,
    quickMenuOkLongPressJob: MutableState<Job?>,
    quickMenuOkLongPressTriggered: MutableState<Boolean>,
    quickMenuConsumeOkUp: MutableState<Boolean>,
    moveSaving: MutableState<Boolean>,
    quickMenuChannel: AxisChannel?,
    reorderSession: FavoriteReorderSession,
    quickMenuMoveMode: MutableState<Boolean>,
    latestFavoriteChannels: State<List<AxisChannel>>,
    quickMenuChannels: MutableState<List<AxisChannel>>,
    quickMenuIndex: MutableIntState,
    actionIndex: MutableIntState,
    recentIndex: MutableIntState,
    channelInfoDismissed: MutableState<Boolean>,
    streamDetailsVisible: MutableState<Boolean>,
    channelBrowserVisible: MutableState<Boolean>,
    channelBrowserLogoNetworkEnabled: MutableState<Boolean>,
    infoVisible: MutableState<Boolean>,
    action: PlaybackBackAction,
) {
    when (action) {
        PlaybackBackAction.NONE -> Unit
        // This branch only drops favoriteEdit and resets favoriteConfirmIndex, and it leaves the
        // quick-menu OK flags untouched.
        PlaybackBackAction.DISMISS_SNAPPED_REMOVAL -> {
            favoriteEdit.value = null
            favoriteConfirmIndex.intValue = 0
        }
        PlaybackBackAction.DISMISS_DETAILS -> dismissLiveOverlays(
            fullscreenOkPress,
            quickMenuNavigation,
            quickMenuOkLongPressJob,
            quickMenuOkLongPressTriggered,
            quickMenuConsumeOkUp,
            moveSaving,
            quickMenuChannel,
            reorderSession,
            quickMenuMoveMode,
            latestFavoriteChannels,
            quickMenuChannels,
            quickMenuIndex,
            favoriteEdit,
            favoriteConfirmIndex,
            actionIndex,
            recentIndex,
            channelInfoDismissed,
            streamDetailsVisible,
            channelBrowserVisible,
            channelBrowserLogoNetworkEnabled,
            infoVisible,
        )
        PlaybackBackAction.CANCEL_MOVE -> cancelFavoriteMove(
            quickMenuChannel,
            reorderSession,
            quickMenuMoveMode,
            moveSaving,
            latestFavoriteChannels,
            quickMenuChannels,
            quickMenuIndex,
        )
        // Unlike dismissLiveOverlays, this branch closes the navigation object but does not change
        // channelBrowserLogoNetworkEnabled.
        PlaybackBackAction.DISMISS_MENU -> quickMenuNavigation.close()
        PlaybackBackAction.DISMISS_BROWSER -> channelBrowserVisible.value = false
        PlaybackBackAction.DISMISS_INFO -> infoVisible.value = false
        PlaybackBackAction.OPEN_GUIDE -> openGuide()
    }
}

/**
 * The surface host releases the view before the binding does.
 */
internal fun releasePlaybackView(
    surfaceHost: FullscreenSurfaceFrameHost,
    binding: PlayerViewBindings<Player, PlayerView>.Binding,
    view: PlayerView,
) {
    surfaceHost.release(view)
    binding.release(view)
}

@Composable
internal fun QuickMenuPanel(
    quickMenuNavigation: PlaybackQuickMenuNavigation,
    serviceNames: Map<String, String>,
    activeServiceName: String,
    serviceKey: ServiceChannelKey,
    sourceCount: Int,
    sources: List<AxisChannel>,
    updateBanner: UpdateBannerAccess,
    updateAvailable: Boolean,
    lineupNotice: LineupNotice?,
    serviceListState: LazyListState,
    channelFilter: String,
    channelNumbers: Map<String, Int>,
    displayedNumbers: Map<String, Int>,
    duplicateNumbers: Map<String, ChannelEpgSnapshot>,
    channelListState: LazyListState,
    serviceMenuFocus: MutableState<QuickMenuDestination?>,
    statusText: MutableState<String?>,
    lineupDraft: MutableState<List<AxisChannel>>,
    movingIndex: MutableIntState,
    moveActive: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The menu takes the left third of the screen.
        val menuModifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .fillMaxWidth(0.34f)
        // The CONTROLS layer shows the service menu. Any other layer shows the channel menu built
        // from the draft lineup, so a reorder in progress is visible before it is saved.
        if (quickMenuNavigation.layer == PlaybackQuickMenuNavigation.Layer.CONTROLS) {
            QuickServiceMenu(
                serviceNames,
                serviceMenuFocus.value,
                activeServiceName,
                serviceKey.serviceId,
                sourceCount >= 2 && sources.size >= 2,
                sourceCount,
                sources.size,
                updateBanner.visible,
                updateAvailable,
                lineupNotice?.entry,
                statusText.value,
                serviceListState,
                menuModifier,
            )
        } else {
            QuickChannelMenu(
                lineupDraft.value,
                channelFilter,
                movingIndex.intValue,
                moveActive.value,
                statusText.value,
                channelNumbers,
                displayedNumbers,
                duplicateNumbers,
                channelListState,
                serviceNames[serviceKey.serviceId] ?: "",
                menuModifier,
            )
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.ChannelBrowserStrip(
    browsedChannel: AxisChannel?,
    epgSnapshots: Map<String, ChannelEpgSnapshot>,
    savedLineup: SavedFavoriteLineup,
    useLineupNumbers: Boolean,
    lineupNumbers: Map<String, Int>,
    lineupPositions: Map<String, Int>,
    emptyMessage: String,
    browserDetails: MutableState<Boolean>,
) {
    // With no channel to browse, the empty state appears, using emptyMessage, which may be null.
    // When useLineupNumbers is set, the number and position come from the lineup maps and are null
    // if the channel is missing; otherwise the channel's own number is used with no position.
    if (browsedChannel != null) {
        ChannelBrowserOverlay(
            browsedChannel,
            epgSnapshots[browsedChannel.id.value] ?: ChannelEpgSnapshot(),
            browserDetails.value,
            browsedChannel.id.value in savedLineup.ids,
            if (useLineupNumbers) lineupNumbers[browsedChannel.id.value] else browsedChannel.number,
            if (useLineupNumbers) lineupPositions[browsedChannel.id.value] else null,
        )
    } else {
        ChannelBrowserEmptyState(emptyMessage)
    }
}

@Composable
internal fun AnimatedVisibilityScope.LiveChannelInfo(
    channel: AxisChannel,
    snapshot: ChannelEpgSnapshot?,
    isFavorite: Boolean,
    lineupNumbers: Map<String, Int>,
    lineupPositions: Map<String, Int>,
    diagnostics: MutableState<LiveStreamDiagnosticsSnapshot>,
) {
    // Reading diagnostics.value during composition makes this content recompose whenever a new
    // snapshot is stored.
    ChannelLowerThird(
        channel,
        snapshot ?: ChannelEpgSnapshot(),
        isFavorite,
        lineupNumbers[channel.id.value],
        lineupPositions[channel.id.value],
        diagnostics.value.compactSummary,
    )
}

@Composable
internal fun StreamDetailsPanel(
    sourceCount: Int,
    sources: List<AxisChannel>,
    lineupNumbers: Map<String, Int>,
    channel: AxisChannel,
    isFavorite: Boolean,
    streamUrls: List<ServiceChannel>,
    diagnostics: MutableState<LiveStreamDiagnosticsSnapshot>,
    focusedKind: MutableIntState,
    focusedIndex: MutableIntState,
) {
    // Each state value is read once into a local, so the overlay is built from one consistent set
    // of values.
    val snapshot = diagnostics.value
    val kind = focusedKind.intValue
    val index = focusedIndex.intValue
    val hasMultipleSources = sourceCount >= 2 && sources.size >= 2
    LiveStreamDetailsOverlay(
        snapshot,
        isFavorite,
        lineupNumbers[channel.id.value],
        kind,
        index,
        streamUrls,
        hasMultipleSources,
    )
}
