/*
 * The lineup pieces of the live TV root helpers (beside ChannelTuning.kt): closing the lineup
 * review and building the lineup notice; and (beside ReadyTvShellEvents.kt) the return to live
 * playback from deeper screens, which closes the lineup notice.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.player.PlaybackSession

/**
 * Closes the lineup navigation first, then refreshes the guide only when it is showing.
 */
internal fun closeLineupReview(
    lineupNavigation: LineupNoticeNavigation,
    screen: MutableState<AxisScreen>,
    guideRefresh: MutableIntState,
) {
    lineupNavigation.close()
    if (readScreen(screen) == AxisScreen.GUIDE) {
        // Steps the guideRefresh counter by one, e.g. 3 to 4; on any other screen it is left
        // unchanged.
        setGuideRefresh(guideRefresh, readGuideRefresh(guideRefresh) + 1)
    }
}

/**
 * Builds the lineup notice for entry, or returns null so no notice is shown. Both callbacks
 * capture entry and compare it with currentEntry() when invoked, so a notice whose entry has since
 * been replaced does nothing on dismiss or on its primary action.
 */
internal fun lineupAction(
    settingsOpen: Boolean,
    remoteService: ObservedLineupService?,
    lineupNavigation: LineupNoticeNavigation,
    lineupReviewOpen: MutableState<Boolean>,
    lineupSuccessDismissed: MutableState<Boolean>,
    lineupSettings: LineupSyncSettingsAccess?,
    entry: LineupNoticeEntry?,
    announce: Boolean,
    currentEntry: () -> LineupNoticeEntry?,
): net.zendalor.iptv.dev.ui.LineupNotice? {
    // Any one of these hides the notice: no entry, the review already open, the success notice
    // dismissed, or settings open.
    if (
        entry == null ||
        readLineupReviewOpen(lineupReviewOpen) ||
        readLineupSuccessDismissed(lineupSuccessDismissed) ||
        settingsOpen
    ) return null
    return net.zendalor.iptv.dev.ui.LineupNotice(
        entry = entry,
        announce = announce && remoteService == null && lineupNavigation.shouldAnnounce(entry),
        markRead = {
            if (currentEntry() == entry) lineupNavigation.markRead(entry)
        },
        open = navigate@ { action ->
            if (
                lineupNavigation.opened != null ||
                currentEntry() != entry ||
                lineupSettings == null
            ) {
                return@navigate
            }
            // Without an account client there is no revision to compare, so nothing opens.
            val clientState = lineupSettings.accountClient ?: return@navigate
            // Only open when the account and the target service are still the ones the notice was built for.
            if (
                clientState.connectionRevision?.value == entry.accountRevision &&
                lineupSettings.resolveService(entry.target.serviceId) == entry.target
            ) lineupNavigation.open(entry, action)
        },
    )
}

/**
 * Takes the user back to live playback from deeper screens such as the lineup notice, reminders or
 * multi-view, but only while browsePadOpen is set.
 */
internal fun readyTvShellReturnToLiveFromDeepUi(
    session: PlaybackSession,
    navigation: LiveTvNavigation,
    player: Player,
    channel: AxisChannel,
    lineupNavigation: LineupNoticeNavigation,
    screen: MutableState<AxisScreen>,
    browsePadOpen: MutableState<Boolean>,
    reminderInProgress: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    highlightedChannel: MutableState<AxisChannel?>,
    reminderOverlayOpenedAt: MutableState<Long?>,
    reminderPrompt: MutableState<AxisReminderPrompt?>,
    hiddenPromptKeys: MutableState<Set<Pair<AxisReminderPromptKind, Long>>>,
    serviceId: String,
    multiViewFocus: MutableIntState,
    multiViewChannels: MutableState<List<AxisChannel?>>,
    secondaryPlayers: List<Player>,
    clearMultiViewObserver: () -> Unit,
    setForced: (Int?) -> Unit,
    setVolume: (Float) -> Unit,
    channelIndex: MutableIntState,
    sessionEpoch: MutableIntState,
    liveReturnNonce: MutableIntState,
) {
    // Does nothing unless the session is current and browsePadOpen is set.
    if (!session.isCurrent() || !readBrowsePadOpen(browsePadOpen)) return
    writeBooleanState(reminderInProgress, false)
    lineupNavigation.close()
    writeOpenState(settingsOpen, false)
    setHighlightedChannel(highlightedChannel, null)
    setReminderOverlayOpenedAt(reminderOverlayOpenedAt, null)
    // If a reminder prompt is open, its kind and start time are added to hiddenPromptKeys. The
    // prompt state itself is not cleared here.
    readReminderPrompt(reminderPrompt)?.let { prompt ->
        setHiddenPromptKeys(hiddenPromptKeys, readHiddenPromptKeys(hiddenPromptKeys) + (prompt.kind to prompt.startTimestamp))
    }
    // Multi-view has its own exit path, which restores the single channel. Every other screen just
    // switches to LIVE_TV.
    if (readScreen(screen) == AxisScreen.MULTI_VIEW) {
        exitMultiView(
            playbackSession = session,
            liveTvNavigation = navigation,
            primaryPlayer = player,
            singleTarget = channel,
            serviceId = serviceId,
            screen = screen,
            focusedIndex = multiViewFocus,
            channels = multiViewChannels,
            secondaryPlayers = secondaryPlayers,
            clearMultiViewObserver = clearMultiViewObserver,
            setForced = setForced,
            setVolume = setVolume,
            channelIndex = channelIndex,
            browsePadOpen = browsePadOpen,
            sessionEpoch = sessionEpoch,
        )
    } else {
        setScreen(screen, AxisScreen.LIVE_TV)
    }
    // Increments liveReturnNonce by one, for example from 3 to 4, after the return has been
    // applied.
    setLiveReturnNonce(liveReturnNonce, readLiveReturnNonce(liveReturnNonce) + 1)
}
