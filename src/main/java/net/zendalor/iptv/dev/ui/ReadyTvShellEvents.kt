/*
 * Helpers that react to live TV events: tuning, failed tunes, reminder prompts, service removal
 * and guide or recent-channel picks. Each takes the shared Compose state holders it needs and
 * writes to them. Most of them first check that the PlaybackSession is still current, so callbacks
 * from an earlier session change nothing. Channel changes go through LiveTvNavigation.select,
 * whose Selection result is passed to readyTvShellApplyOwnedSelection or readyTvShellTune.
 * Multi-view is torn down before any single-channel tune.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession

// Top-level UI helpers for the live TV root: tuning recovery, reminder prompt handling,
// returning to live playback from deeper screens, and the multi-view trace and pane bookkeeping.

internal fun readyTvShellReturnToPreviousChannel(
    session: PlaybackSession,
    navigation: LiveTvNavigation,
    key: ServiceChannelKey,
    player: Player,
    screenState: MutableState<AxisScreen>,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
) {
    // A callback from a session that is no longer current must not change the screen or tune.
    if (!session.isCurrent()) return
    // If no earlier channel tuned successfully, there is nothing to fall back to, so nothing
    // happens.
    val previous = navigation.previousSuccessful ?: return
    // Stops here when the last good channel is the same key the caller is leaving, so that channel
    // is not selected again.
    if (previous.key == key) return

    // playNow is true only when the player is in STATE_READY, and shouldBeLive asks for the live
    // screen after the selection.
    applyOwnedSelection(
        playbackSession = session,
        key = key,
        screen = screenState,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        selection = navigation.select(previous.key, player.playbackState == Player.STATE_READY),
        focusGuide = true,
    )
}

/**
 * Returns true only when a fallback channel on the same service was chosen and navigation answered
 * with a Tune, so the caller knows a retry is under way.
 */
internal fun readyTvShellRecoverFromFailedTune(
    navigation: LiveTvNavigation,
    failedChannelKey: ServiceChannelKey,
    session: PlaybackSession,
    guideState: State<LiveTvGuideContext>,
    context: LiveTvGuideContext,
    callbackEpoch: Int,
    sessionEpoch: MutableIntState,
): Boolean {
    // Gives up when these callbacks no longer own playback, for example when the guide context or
    // session has moved on.
    if (
        !ownsPlaybackCallbacks(
            playbackSession = session,
            guideContextState = guideState,
            context = context,
            sessionEpoch = callbackEpoch,
            liveNavigation = navigation,
            key = failedChannelKey,
            sessionEpochState = sessionEpoch,
        )
    ) return false
    // Only recover while the failed channel is still the one playing.
    if (navigation.playing?.key != failedChannelKey) return false
    // sameServiceRecovery can give null, for example when the service has no other channel to try,
    // and the recovery then reports false.
    val fallback = navigation.sameServiceRecovery() ?: return false
    // Selects with playNow false, so the result is only a Tune request, and any other Selection
    // counts as no recovery.
    return navigation.select(fallback.key, playerReady = false) is LiveTvNavigation.Selection.Tune
}

/**
 * Closes a reminder prompt in one of two ways, depending on its kind.
 */
internal fun readyTvShellDismissReminderPrompt(
    scope: CoroutineScope,
    remindedStartsMs: MutableState<Set<Long>>,
    reminderPrompt: MutableState<AxisReminderPrompt?>,
    settingsRepository: SettingsRepository,
    epgAccountScope: String,
    prompt: AxisReminderPrompt,
) {
    // A five-minute warning only adds its start time to the in-memory set, for example
    // 1700000000000, so the stored reminders stay for the start-time prompt. Adding a time that is
    // already in the set changes nothing.
    if (prompt.kind == AxisReminderPromptKind.FIVE_MINUTES) {
        remindedStartsMs.value += prompt.startTimestamp * 1000L
        reminderPrompt.value = null
        return
    }

    // Other prompt kinds delete every reminder in the prompt from settings in the background. The
    // prompt is cleared at once, without waiting for the delete.
    scope.launch {
        settingsRepository.removeProgramReminders(
            epgAccountScope,
            prompt.reminders.mapTo(LinkedHashSet()) { it.id },
        )
    }
    reminderPrompt.value = null
}

/**
 * Handles the watch action on a reminder prompt: it drops the stored reminders, closes the prompt,
 * and tunes to the reminder's channel.
 */
internal fun readyTvShellWatchReminder(
    session: PlaybackSession,
    channels: List<AxisChannel>,
    scope: CoroutineScope,
    settingsRepository: SettingsRepository,
    epgAccountScope: String,
    reminderPrompt: MutableState<AxisReminderPrompt?>,
    reminderInProgress: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    screen: MutableState<AxisScreen>,
    player: Player,
    secondaryPlayers: List<Player>,
    clearMultiViewObserver: () -> Unit,
    setForced: (Int?) -> Unit,
    setVolume: (Float) -> Unit,
    multiViewChannels: MutableState<List<AxisChannel?>>,
    multiViewFocus: MutableIntState,
    navigation: LiveTvNavigation,
    serviceId: String,
    playingKey: ServiceChannelKey,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    prompt: AxisReminderPrompt,
    reminder: AxisProgramReminder,
) {
    if (!session.isCurrent()) return
    // Looks the channel up by id in the list it is given; it is null when that channel is not in
    // the list.
    val channel = channels.firstOrNull { it.id.value == reminder.channelId }
    // The reminders are removed even when the channel is not found, so a reminder for a missing
    // channel does not come back.
    scope.launch {
        settingsRepository.removeProgramReminders(
            epgAccountScope,
            prompt.reminders.mapTo(LinkedHashSet(), AxisProgramReminder::id),
        )
    }
    // The prompt and guide flags are reset before the channel check, so a missing channel still
    // closes the prompt.
    reminderPrompt.value = null
    reminderInProgress.value = false
    settingsOpen.value = false
    channel ?: return
    // Multi-view must be torn down before the tune, because the primary player is about to play a
    // single channel.
    if (readScreen(screen) == AxisScreen.MULTI_VIEW) {
        clearMultiViewState(
            playbackSession = session,
            primaryPlayer = player,
            secondaryPlayers = secondaryPlayers,
            clearMultiViewObserver = clearMultiViewObserver,
            setForced = setForced,
            setVolume = setVolume,
            screen = screen,
            channels = multiViewChannels,
            focusedIndex = multiViewFocus,
        )
    }
    // playingKey and the channelIndex, browsePadOpen and sessionEpoch states are passed along to
    // the tune.
    tune(
        playbackSession = session,
        liveTvNavigation = navigation,
        serviceId = serviceId,
        player = player,
        key = playingKey,
        screen = screen,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        channel = channel,
    )
}

/**
 * When a service is removed, playback is stopped only if it belongs to that service, and
 * navigation always forgets the service.
 */
internal fun readyTvShellForgetServicePlayback(
    navigation: LiveTvNavigation,
    activeSubtitleUrl: (String?) -> Unit,
    session: PlaybackSession,
    player: Player,
    secondaryPlayers: List<Player>,
    clearMultiViewObserver: () -> Unit,
    setForced: (Int?) -> Unit,
    setVolume: (Float) -> Unit,
    screen: MutableState<AxisScreen>,
    multiViewChannels: MutableState<List<AxisChannel?>>,
    multiViewFocus: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    lineupReviewOpen: MutableState<Boolean>,
    serviceId: String,
) {
    // Only the playing service needs this teardown. Forgetting another service leaves the screen
    // and player alone.
    if (navigation.playingServiceId == serviceId) {
        clearMultiViewState(
            playbackSession = session,
            primaryPlayer = player,
            secondaryPlayers = secondaryPlayers,
            clearMultiViewObserver = clearMultiViewObserver,
            setForced = setForced,
            setVolume = setVolume,
            screen = screen,
            channels = multiViewChannels,
            focusedIndex = multiViewFocus,
        )
        // Clears the subtitle URL and the browsePadOpen and lineupReviewOpen flags, then sends the
        // user to the guide.
        activeSubtitleUrl(null)
        writeBrowsePadOpen(browsePadOpen, false)
        writeLineupReviewOpen(lineupReviewOpen, false)
        setScreen(screen, AxisScreen.GUIDE)
    }
    navigation.forgetService(serviceId)
}

internal fun setHighlightedChannel(state: MutableState<AxisChannel?>, value: AxisChannel?) { state.value = value }

internal fun setLiveReturnNonce(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setReminderOverlayOpenedAt(state: MutableState<Long?>, value: Long?) { state.value = value }

internal fun setHiddenPromptKeys(state: MutableState<Set<Pair<AxisReminderPromptKind, Long>>>, value: Set<Pair<AxisReminderPromptKind, Long>>) { state.value = value }

private fun readCanReturnToLive(state: State<() -> Boolean>): () -> Boolean = state.value

/**
 * Returns the callback held in the state at the moment of the call.
 */
private fun readReturnToLive(state: MutableState<() -> Unit>): () -> Unit {
    return state.value
}

/**
 * Registers this root as a hold-back target for the session and gives the registration back to the
 * effect so it can be undone.
 */
internal fun DisposableEffectScope.registerReturnToLiveHoldBack(
    holdBackAccess: HoldBackAccess,
    navigation: LiveTvNavigation,
    session: PlaybackSession,
    target: MutableState<() -> Unit>,
    canReturnToLive: State<() -> Boolean>,
): DisposableEffectResult {
    // Both lambdas look up their values each time they run. canReturn gets the predicate through
    // readCanReturnToLive, and release reads target only when it fires, so later changes to
    // either state are used.
    val holdback = holdBackAccess.registerTarget(
        owner = session,
        canReturn = { readCanReturnToLive(canReturnToLive)() },
        onReturn = {
            runReturnToLive(
                holdBackAccess = holdBackAccess,
                navigation = navigation,
                session = session,
                target = target
            )
        }
    )
    // registerTarget returns a function, and the disposer calls it when the effect leaves composition.
    return PlaybackUnregisterDisposer(holdBackAccess, navigation, session, holdback, target)
}

/**
 * Runs whichever callback target holds at release time, not the one present at registration.
 */
private fun runReturnToLive(
    holdBackAccess: HoldBackAccess,
    navigation: LiveTvNavigation,
    session: PlaybackSession,
    target: MutableState<() -> Unit>,
) {
    readReturnToLive(target)()
}

/**
 * Writes a root_commit trace event with the screen, return flag, object identities, live nonce,
 * focus and occupied panes.
 */
private fun traceRootCommit(
    navigation: LiveTvNavigation,
    session: PlaybackSession,
    player: Player,
    channel: AxisChannel,
    screen: MutableState<AxisScreen>,
    playbackReturnRequested: MutableState<Boolean>,
    events: MutableState<() -> Unit>,
    autoTuneGeneration: MutableIntState,
    playbackReturnFocus: MutableIntState,
    multiViewChannels: MutableState<List<AxisChannel?>>,
) {
    // normal_host_expected is true when a return is requested or the screen is LIVE_TV, and it is
    // never true on MULTI_VIEW. pane_mask sets bit i for each filled pane, so panes [A, null, C]
    // give 1 + 4 = 5.
    MultiViewTrace.event(
        "root_commit",
        "screen" to readScreen(screen),
        "has_session" to readBrowsePadOpen(playbackReturnRequested),
        "normal_host_expected" to (
            (readBrowsePadOpen(playbackReturnRequested) || readScreen(screen) == AxisScreen.LIVE_TV) &&
                readScreen(screen) != AxisScreen.MULTI_VIEW
            ),
        "navigation" to MultiViewTrace.identity(navigation),
        "session" to MultiViewTrace.identity(session),
        "session_current" to session.isCurrent(),
        "primary" to MultiViewTrace.identity(player),
        "channel" to MultiViewTrace.identity(channel),
        "callback" to MultiViewTrace.identity(readReturnToLive(events)),
        "live_nonce" to readLiveReturnNonce(autoTuneGeneration),
        "focus" to readMultiViewFocus(playbackReturnFocus),
        "pane_mask" to readMultiViewChannels(multiViewChannels).foldIndexed(0) { index, acc, channel ->
            if (channel != null) acc or (1 shl index) else acc
        },
    )
}

/**
 * Records the channel picked in a guide category as that service's guide position, then publishes
 * it.
 */
internal fun highlightBrowserChannel(
    activeGuideContext: State<LiveTvGuideContext>,
    guideContext: LiveTvGuideContext,
    navigation: LiveTvNavigation,
    serviceId: String,
    guideCategory: String,
    browserChannelsState: State<List<AxisChannel>>,
    screen: MutableState<AxisScreen>,
    lineupReviewOpen: MutableState<Boolean>,
    highlightedChannel: MutableState<AxisChannel?>,
    pendingCategoryChannel: AxisChannel,
): Unit {
    // Only apply while this guide context is still the active one.
    if (readScreen(screen) != AxisScreen.LIVE_TV ||
        readLineupReviewOpen(lineupReviewOpen) ||
        activeGuideContext.value !== guideContext ||
        !guideContext.isActive
    ) return
    // A missing position or an empty category counts as "My Channels". With no saved position,
    // only a guideCategory of "My Channels" goes on.
    val currentCategory = navigation.guidePosition(serviceId)?.category.orEmpty()
        .ifEmpty { "My Channels" }
    // Leaves things as they are if the user has since changed category, or if the chosen channel
    // is not in browserChannelsState.
    if (currentCategory != guideCategory ||
        browserChannelsState.value.none { it.id == pendingCategoryChannel.id }
    ) return
    // The existing first visible index is kept, or 0 when there was none, so the list does not
    // scroll when the selected channel is stored.
    val previous = navigation.guidePosition(serviceId)
    navigation.rememberPosition(
        serviceId,
        LiveTvNavigation.GuidePosition(
            guideCategory,
            pendingCategoryChannel.id,
            previous?.firstVisibleIndex ?: 0,
        ),
    )
    // Published only after the position is stored, so readers of highlightedChannel see a matching
    // guide position.
    setHighlightedChannel(highlightedChannel, pendingCategoryChannel)
}

/**
 * Tunes to a channel picked from the recent-channels list while live TV is showing.
 */
internal fun tuneRecentChannel(
    session: PlaybackSession,
    navigation: LiveTvNavigation,
    player: Player,
    screen: MutableState<AxisScreen>,
    lineupReviewOpen: MutableState<Boolean>,
    playingKey: ServiceChannelKey,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    channelKey: ServiceChannelKey,
): Unit {
    // Ignored if the session has changed, the screen is not LIVE_TV, or the lineup review is
    // open.
    if (!session.isCurrent() || readScreen(screen) != AxisScreen.LIVE_TV || readLineupReviewOpen(lineupReviewOpen)) return
    // The key must still be in recentChannels, because a pick that was dropped from the list in
    // the meantime is stale.
    if (navigation.recentChannels().none { it.key == channelKey }) return
    // playingKey is used as the origin key, and sessionEpoch steps on a tune. Playback
    // starts at once only if the player is READY.
    applyOwnedSelection(
        playbackSession = session,
        key = playingKey,
        screen = screen,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        selection = navigation.select(channelKey, playerReady = player.playbackState == Player.STATE_READY),
        focusGuide = true
    )
}
