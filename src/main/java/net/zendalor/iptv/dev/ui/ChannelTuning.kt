/*
 * Helpers behind the live TV root screen: most read or write a single Compose state holder, and
 * the rest turn channel picks from the guide, the category view, the channel up/down keys and
 * multi-view into LiveTvNavigation selections and then into screen, channel-index, browse-pad and
 * session-epoch writes. Every tuning path goes through applyOwnedSelection, which interprets the
 * Selection and, for a Tune, steps the session epoch last. Before acting, callers check that the
 * PlaybackSession is current, often that the guide context is the same active instance, and on the
 * guide or category paths that the right screen is showing. Multi-view keeps exactly four channel
 * slots and one focused slot, whose audio is set through the volume and forced-index callbacks.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider

/**
 * Reorders the arguments: callers pass the submitted flag first, and onQuery receives query, then
 * submitted.
 */
private fun forwardQuery3(onQuery: (String, Boolean) -> Unit, submitted: Boolean, query: String) {
    onQuery(query, submitted)
}

/**
 * Same reordering with an index: onQuery receives index, query, submitted.
 */
private fun forwardIndexedQuery4(onQuery: (Int, String, Boolean) -> Unit, submitted: Boolean, index: Int, query: String) {
    onQuery(index, query, submitted)
}

private fun readSelectedChannel(channel: MutableState<AxisChannel>): AxisChannel = channel.value

/**
 * Only reorders arguments into requestEpg's order.
 */
internal fun requestChannelEpg(
    guideContext: LiveTvGuideContext,
    liveTvProvider: XtreamLiveTvProvider,
    epgCacheDatabase: EpgCacheDatabase,
    channel: AxisChannel,
) = guideContext.requestEpg(channel, liveTvProvider, epgCacheDatabase)

internal fun readSettingsOpen(settingsOpen: MutableState<Boolean>): Boolean = settingsOpen.value

internal fun writeSettingsOpen(settingsOpen: MutableState<Boolean>, value: Boolean) { settingsOpen.value = value }

/**
 * Unlike the other readers this one is internal, so code elsewhere in the module can read the
 * channel index through it.
 */
internal fun readChannelIndex(channelIndex: MutableIntState): Int = channelIndex.intValue

internal fun setChannelIndex(channelIndex: MutableIntState, value: Int) { channelIndex.intValue = value }

internal fun readScreen(screen: MutableState<AxisScreen>): AxisScreen = screen.value

internal fun setScreen(screen: MutableState<AxisScreen>, value: AxisScreen) { screen.value = value }

private fun readFlag33(switcherOpen: MutableState<Boolean>): Boolean = switcherOpen.value

internal fun writeOpenState(switcherOpen: MutableState<Boolean>, value: Boolean) { switcherOpen.value = value }

internal fun readLineupReviewOpen(lineupReviewOpen: MutableState<Boolean>): Boolean = lineupReviewOpen.value

internal fun writeBooleanState(lineupReviewOpen: MutableState<Boolean>, value: Boolean) { lineupReviewOpen.value = value }

internal fun readGuideRefresh(guideRefresh: MutableIntState): Int = guideRefresh.intValue

internal fun setGuideRefresh(guideRefresh: MutableIntState, value: Int) { guideRefresh.intValue = value }

internal fun readLiveReturnNonce(liveReturnNonce: MutableIntState): Int = liveReturnNonce.intValue

internal fun readBrowsePadOpen(browsePadOpen: MutableState<Boolean>): Boolean = browsePadOpen.value

internal fun writeBrowsePadOpen(browsePadOpen: MutableState<Boolean>, value: Boolean) { browsePadOpen.value = value }

internal fun readSessionEpoch(sessionEpoch: MutableIntState): Int = sessionEpoch.intValue

internal fun setSessionEpoch(sessionEpoch: MutableIntState, value: Int) { sessionEpoch.intValue = value }

internal fun readMultiViewChannels(channels: MutableState<List<AxisChannel?>>): List<AxisChannel?> = channels.value

internal fun setMultiViewChannels(channels: MutableState<List<AxisChannel?>>, value: List<AxisChannel?>) { channels.value = value }

internal fun readMultiViewFocus(focusedIndex: MutableIntState): Int = focusedIndex.intValue

internal fun setMultiViewFocusIndex(focusedIndex: MutableIntState, value: Int) { focusedIndex.intValue = value }

private fun readIndex64(nowTick: MutableIntState): Int = nowTick.intValue

internal fun readReminderClockMillis(reminderClockMillis: MutableLongState): Long = reminderClockMillis.longValue

internal fun readReminderPrompt(reminderPrompt: MutableState<AxisReminderPrompt?>): AxisReminderPrompt? = reminderPrompt.value

private fun readLong73(currentWallMillis: MutableState<Long>): Long = currentWallMillis.value

internal fun readRemindedStartsMs(remindedStartsMs: MutableState<Set<Long>>): Set<Long> = remindedStartsMs.value

internal fun readHiddenPromptKeys(hiddenPromptKeys: MutableState<Set<Pair<AxisReminderPromptKind, Long>>>): Set<Pair<AxisReminderPromptKind, Long>> = hiddenPromptKeys.value

internal fun readLineupSuccessDismissed(lineupSuccessDismissed: MutableState<Boolean>): Boolean = lineupSuccessDismissed.value

internal fun writeLineupReviewOpen(lineupReviewOpen: MutableState<Boolean>, value: Boolean) { lineupReviewOpen.value = value }

private fun readFlag94(shortcutPromptVisible: MutableState<Boolean>): Boolean = shortcutPromptVisible.value

private fun writeFlag95(shortcutPromptVisible: MutableState<Boolean>, value: Boolean) { shortcutPromptVisible.value = value }

private fun readPair104(miniReturnTarget: MutableState<Pair<ServiceChannelKey, Int>?>): Pair<ServiceChannelKey, Int>? = miniReturnTarget.value

/**
 * True only when all five hold: the session is current, the state holds this exact context
 * instance (=== identity, not equality), the context is active, the session epoch still equals the
 * value captured earlier, and navigation is playing key. Any later epoch step, e.g. from
 * applyOwnedSelection, makes callbacks holding the old epoch return false.
 */
internal fun ownsPlaybackCallbacks(
    playbackSession: PlaybackSession,
    guideContextState: State<LiveTvGuideContext?>,
    context: LiveTvGuideContext,
    sessionEpoch: Int,
    liveNavigation: LiveTvNavigation,
    key: ServiceChannelKey?,
    sessionEpochState: MutableIntState,
): Boolean =
    playbackSession.isCurrent() &&
        guideContextState.value === context &&
        context.isActive &&
        readSessionEpoch(sessionEpochState) == sessionEpoch &&
        liveNavigation.playing?.key == key

/**
 * Common tail of every tuning path. Unavailable is ignored, and Fullscreen only switches to
 * LIVE_TV without touching the epoch.
 */
internal fun applyOwnedSelection(
    playbackSession: PlaybackSession,
    key: ServiceChannelKey,
    screen: MutableState<AxisScreen>,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    selection: LiveTvNavigation.Selection,
    focusGuide: Boolean,
) {
    if (!playbackSession.isCurrent() || selection == LiveTvNavigation.Selection.Unavailable) return
    if (selection == LiveTvNavigation.Selection.Fullscreen) {
        setScreen(screen, AxisScreen.LIVE_TV)
        return
    }
    // Any Selection other than Unavailable, Fullscreen or Tune throws here.
    val tune = selection as? LiveTvNavigation.Selection.Tune ?: throw NoWhenBranchMatchedException()
    // The channel index is reset to 0 only when the tune moves to a different service than key's.
    if (tune.target.serviceId != key.serviceId) setChannelIndex(channelIndex, 0)
    writeBrowsePadOpen(browsePadOpen, true)
    // With focusGuide false the screen is left as it is, so a guide preview stays on the guide.
    if (focusGuide) setScreen(screen, AxisScreen.LIVE_TV)
    // The epoch is stepped after the screen and pad writes; this is what ends
    // ownsPlaybackCallbacks for the previous epoch.
    setSessionEpoch(sessionEpoch, readSessionEpoch(sessionEpoch) + 1)
}

internal fun tune(
    playbackSession: PlaybackSession,
    liveTvNavigation: LiveTvNavigation,
    serviceId: String,
    player: Player,
    key: ServiceChannelKey,
    screen: MutableState<AxisScreen>,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    channel: AxisChannel,
) {
    // Checked before select so that a session that is no longer current never changes navigation
    // state.
    if (!playbackSession.isCurrent()) return
    applyOwnedSelection(
        playbackSession = playbackSession,
        key = key,
        screen = screen,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        selection = liveTvNavigation.select(
            key = ServiceChannelKey(serviceId, channel.id),
            playerReady = player.playbackState == Player.STATE_READY,
        ),
        focusGuide = true,
    )
}

internal fun previewGuideChannel(
    playbackSession: PlaybackSession,
    guideContextState: State<LiveTvGuideContext?>,
    context: LiveTvGuideContext,
    liveTvNavigation: LiveTvNavigation,
    player: Player,
    screen: MutableState<AxisScreen>,
    key: ServiceChannelKey,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    target: ServiceChannelKey,
) {
    // Previews only on the guide screen, for the same active context instance, and only for a
    // channel of the context owner's service.
    if (
        !playbackSession.isCurrent() ||
        readScreen(screen) != AxisScreen.GUIDE ||
        guideContextState.value !== context ||
        !context.isActive ||
        target.serviceId != context.owner.serviceId
    ) return
    val selection = liveTvNavigation.selectFromGuide(
        ownerServiceId = target.serviceId,
        channelId = target.channelId,
        playerReady = player.playbackState == Player.STATE_READY,
    )
    // A usable selection also stores the guide position: the category defaults to "My Channels"
    // and firstVisibleIndex to 0 when nothing was remembered, while focusedChannelId takes the
    // target's channel id.
    if (selection != LiveTvNavigation.Selection.Unavailable) {
        val position = liveTvNavigation.guidePosition(target.serviceId)
        liveTvNavigation.rememberPosition(
            target.serviceId,
            LiveTvNavigation.GuidePosition(
                category = position?.category ?: "My Channels",
                focusedChannelId = target.channelId,
                firstVisibleIndex = position?.firstVisibleIndex ?: 0,
            ),
        )
    }
    // Called for Unavailable too; applyOwnedSelection then returns without changes. Passing false
    // keeps the guide on screen.
    applyOwnedSelection(
        playbackSession = playbackSession,
        key = key,
        screen = screen,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        selection = selection,
        focusGuide = false,
    )
}

/**
 * Tunes from the fullscreen category only while LIVE_TV is showing and the lineupReviewOpen flag is
 * false.
 */
internal fun tuneFromCategory(
    playbackSession: PlaybackSession,
    guideContextState: State<LiveTvGuideContext?>,
    context: LiveTvGuideContext,
    categoryChannels: State<List<AxisChannel>>,
    liveTvNavigation: LiveTvNavigation,
    serviceId: String,
    category: String,
    content: LiveTvServiceSession.LoadState.Ready,
    player: Player,
    screen: MutableState<AxisScreen>,
    lineupReviewOpen: MutableState<Boolean>,
    key: ServiceChannelKey,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    channel: AxisChannel,
) {
    if (readScreen(screen) != AxisScreen.LIVE_TV || readLineupReviewOpen(lineupReviewOpen)) {
        return
    }
    if (
        !playbackSession.isCurrent() ||
        guideContextState.value !== context ||
        !context.isActive ||
        categoryChannels.value.none { candidate -> candidate.id == channel.id }
    ) return
    applyOwnedSelection(
        playbackSession = playbackSession,
        key = key,
        screen = screen,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        selection = liveTvNavigation.selectFromFullscreenCategory(
            ownerServiceId = serviceId,
            category = category,
            channelId = channel.id,
            expectedReady = content,
            playerReady = player.playbackState == Player.STATE_READY,
        ),
        focusGuide = true,
    )
}

/**
 * Moves delta places through channels from the selected one and tunes it through tuneFromCategory,
 * so the same screen and ownership checks apply.
 */
internal fun changeChannel(
    channels: List<AxisChannel>,
    selectedChannel: AxisChannel,
    playbackSession: PlaybackSession,
    guideContextState: State<LiveTvGuideContext?>,
    context: LiveTvGuideContext,
    categoryChannels: State<List<AxisChannel>>,
    liveTvNavigation: LiveTvNavigation,
    serviceId: String,
    category: String,
    content: LiveTvServiceSession.LoadState.Ready,
    player: Player,
    screen: MutableState<AxisScreen>,
    lineupReviewOpen: MutableState<Boolean>,
    key: ServiceChannelKey,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    delta: Int,
) {
    // An empty list returns early, which also avoids a modulo by zero.
    if (channels.isEmpty()) return
    val current = channels.indexOfFirst { channel -> channel.id == selectedChannel.id }
    // Wraps around the list; an unknown current channel starts from the end or the start.
    val next = when {
        // Adding the size keeps the sum non-negative for any delta of at least minus the size.
        // Example with 5 channels: current 0, delta -1 gives (0 - 1 + 5) % 5 = 4, and current 4,
        // delta +1 gives 10 % 5 = 0.
        current >= 0 -> (current + delta + channels.size) % channels.size
        // A selected channel missing from the list goes to the last channel when stepping down,
        // otherwise to the first.
        delta < 0 -> channels.lastIndex
        else -> 0
    }
    tuneFromCategory(
        playbackSession = playbackSession,
        guideContextState = guideContextState,
        context = context,
        categoryChannels = categoryChannels,
        liveTvNavigation = liveTvNavigation,
        serviceId = serviceId,
        category = category,
        content = content,
        player = player,
        screen = screen,
        lineupReviewOpen = lineupReviewOpen,
        key = key,
        channelIndex = channelIndex,
        browsePadOpen = browsePadOpen,
        sessionEpoch = sessionEpoch,
        channel = channels[next],
    )
}

/**
 * Takes the first stream candidate, then streamUrl, then alternateStreamUrl, and null if none is
 * set.
 */
internal fun preferredStreamUrl(channel: AxisChannel): String? =
    channel.streamCandidates.firstOrNull() ?: channel.streamUrl ?: channel.alternateStreamUrl

/**
 * slotChannels defaults to the state's value at call time. The index is clamped to 0..3, e.g. 7
 * becomes 3.
 */
internal fun applyMultiViewAudioFocus(
    setVolume: (Float) -> Unit,
    setForced: (Int?) -> Unit,
    channels: MutableState<List<AxisChannel?>>,
    focusedIndex: Int,
    slotChannels: List<AxisChannel?> = readMultiViewChannels(channels),
) {
    val clamped = focusedIndex.coerceIn(0, 3)
    // An empty focused slot mutes the primary player and clears the forced index, so no slot is
    // heard.
    if (slotChannels.getOrNull(clamped) == null) {
        setVolume(0f)
        setForced(null)
        return
    }
    // Only the first slot is audible; other slots map to secondary index slot - 1.
    setVolume(if (clamped == 0) 1f else 0f)
    // Slot 0 gives volume 1 and forced null; slot 2 gives volume 0 and forced 1.
    setForced(clamped.takeIf { it > 0 }?.minus(1))
}

internal fun setMultiViewFocus(
    focusedIndex: MutableIntState,
    setVolume: (Float) -> Unit,
    setForced: (Int?) -> Unit,
    channels: MutableState<List<AxisChannel?>>,
    index: Int,
) {
    // Clamped before storing, so the saved focus index always lies in 0..3, the same value used
    // for audio.
    val clamped = index.coerceIn(0, 3)
    setMultiViewFocusIndex(focusedIndex, clamped)
    applyMultiViewAudioFocus(setVolume, setForced, channels, clamped)
}

internal fun clearMultiViewState(
    playbackSession: PlaybackSession,
    primaryPlayer: Player,
    secondaryPlayers: List<Player?>,
    clearMultiViewObserver: () -> Unit,
    setForced: (Int?) -> Unit,
    setVolume: (Float) -> Unit,
    screen: MutableState<AxisScreen>,
    channels: MutableState<List<AxisChannel?>>,
    focusedIndex: MutableIntState,
) {
    // Cancels session slots 1 through the number of secondary players; with an empty list the
    // range 1..0 is empty and nothing is cancelled.
    for (slot in 1..secondaryPlayers.size) {
        playbackSession.cancel(slot)
    }
    clearMultiViewObserver()
    setForced(null)
    setVolume(1f)
    // Resets to four empty slots with focus 0, after primary audio is restored at volume 1 with no
    // forced index.
    setMultiViewChannels(channels, MutableList(4) { null })
    setMultiViewFocusIndex(focusedIndex, 0)
}

/**
 * Falls back in order: the focused slot, the first filled slot, then singleTarget. Example: slots
 * [A, null, C, null] with focus 1 give A.
 */
private fun resolveMultiViewExitChannel(
    singleTarget: AxisChannel,
    channels: MutableState<List<AxisChannel?>>,
    focusedIndex: MutableIntState,
): AxisChannel =
    readMultiViewChannels(channels).getOrNull(readMultiViewFocus(focusedIndex))
        ?: readMultiViewChannels(channels).firstNotNullOfOrNull { candidate -> candidate }
        ?: singleTarget

internal fun exitMultiView(
    playbackSession: PlaybackSession,
    liveTvNavigation: LiveTvNavigation,
    primaryPlayer: Player,
    singleTarget: AxisChannel,
    serviceId: String,
    screen: MutableState<AxisScreen>,
    focusedIndex: MutableIntState,
    channels: MutableState<List<AxisChannel?>>,
    secondaryPlayers: List<Player?>,
    clearMultiViewObserver: () -> Unit,
    setForced: (Int?) -> Unit,
    setVolume: (Float) -> Unit,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
) {
    if (!playbackSession.isCurrent()) return
    // Resolved before clearMultiViewState, which empties every slot.
    val target = resolveMultiViewExitChannel(singleTarget, channels, focusedIndex)
    val sameChannel = target.id == singleTarget.id
    clearMultiViewState(
        playbackSession = playbackSession,
        primaryPlayer = primaryPlayer,
        secondaryPlayers = secondaryPlayers,
        clearMultiViewObserver = clearMultiViewObserver,
        setForced = setForced,
        setVolume = setVolume,
        screen = screen,
        channels = channels,
        focusedIndex = focusedIndex,
    )
    // The returned Selection is not passed through applyOwnedSelection; instead the index, pad and
    // screen are written directly below.
    liveTvNavigation.select(
        key = ServiceChannelKey(serviceId, target.id),
        playerReady = false,
    )
    setChannelIndex(channelIndex, 0)
    writeBrowsePadOpen(browsePadOpen, true)
    setScreen(screen, AxisScreen.LIVE_TV)
    // The epoch is stepped only when the exit lands on singleTarget's channel while the primary
    // player is not READY; a different channel or a ready player leaves the epoch unchanged.
    if (sameChannel && primaryPlayer.playbackState != Player.STATE_READY) {
        setSessionEpoch(sessionEpoch, readSessionEpoch(sessionEpoch) + 1)
    }
}
