/*
 * Keeps the multi-view pane layout in a four-slot list in Compose state: pane 0 is the primary
 * channel, driven through navigation, and panes 1 to 3 drive multi-view players 0 to 2. Every
 * entry point first checks that the playback session is still current. Opening, replacing and
 * removing panes rewrite the list, then reapply audio focus when the focused pane is affected,
 * then schedule a delayed onRefresh. Replacing an occupied secondary pane clears its player and
 * queues a debounced retune. The queued retune checks again, after its delay, that the guide
 * context, the screen and the pane's channel have not changed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession

// Opening, queuing, replacing, removing and marking the multi-view panes of the live TV shell.

private const val MULTI_VIEW_MIN_FULL_PANES = 2
/**
 * Pane lists are padded with nulls to this size, so indices 0 to 3 are always valid even when
 * paneCount is smaller.
 */
private const val MULTI_VIEW_MAX_PANES = 4

internal fun openMultiView(
    session: PlaybackSession,
    navigation: LiveTvNavigation,
    player: Player,
    channel: AxisChannel,
    connectionLimit: Int,
    onPrimaryAttached: () -> Unit,
    scope: CoroutineScope,
    screenState: MutableState<AxisScreen>,
    paneState: MutableState<List<AxisChannel?>>,
    focusState: MutableIntState,
    onVolumeChange: (Float) -> Unit,
    onAudioPaneChange: (Int?) -> Unit,
    onRefresh: () -> Unit,
) {
    // Nothing happens when connectionLimit is below two or multi-view is already
    // showing, so a second open never resets panes that are already filled.
    if (session.isCurrent() &&
        connectionLimit >= MULTI_VIEW_MIN_FULL_PANES &&
        readScreen(screenState) != AxisScreen.MULTI_VIEW
    ) {
        onPrimaryAttached()
        // The current channel takes the primary pane; the other panes start empty.
        val initial = MutableList<AxisChannel?>(MULTI_VIEW_MAX_PANES) { null }
        initial[0] = channel
        setMultiViewChannels(paneState, initial)
        setMultiViewFocusIndex(focusState, 0)
        // Pane 0 gets the audio focus, so the primary channel stays audible when the layout
        // appears.
        applyMultiViewAudioFocus(onVolumeChange, onAudioPaneChange, paneState, 0, initial)
        setScreen(screenState, AxisScreen.MULTI_VIEW)
        // Refresh provider account metadata once the panes have settled.
        scope.launch {
            delay(1_200L)
            onRefresh()
        }
    }
}

private fun queueMultiViewPane(
    session: PlaybackSession,
    scope: CoroutineScope,
    state: State<LiveTvGuideContext?>,
    guideContext: LiveTvGuideContext,
    onTuneMultiViewPlayer: (Int, String?) -> Unit,
    screenState: MutableState<AxisScreen>,
    paneState: MutableState<List<AxisChannel?>>,
    paneIndex: Int,
    channel: AxisChannel,
) {
    val targetUrl = preferredStreamUrl(channel)
    // The job is keyed by paneIndex, the same key that session.cancel uses when a pane is replaced
    // or removed.
    session.launch(scope, paneIndex) { request ->
        delay(300L)
        // This check runs after the 300 ms delay, so a request that was superseded during the wait
        // does nothing.
        if (request.isCurrent()) {
            // The identity comparison skips tuning if the guide context was swapped for another
            // object during the delay, even an equal one.
            if (state.value === guideContext &&
                guideContext.isActive &&
                readScreen(screenState) == AxisScreen.MULTI_VIEW
            ) {
                // Tune only if the pane still shows the channel that was queued.
                if (readMultiViewChannels(paneState).getOrNull(paneIndex)?.id == channel.id) {
                    // Pane indices are shifted down by one to get the player index, so pane 2
                    // tunes player 1.
                    onTuneMultiViewPlayer(paneIndex - 1, targetUrl)
                }
            }
        }
    }
}

private fun multiViewPaneComplete(
    job: Int,
    paneIndex: Int,
    failure: Throwable?,
) {
    // failed is true for any non-null failure, including a cancellation, which is also flagged by
    // cancelled.
    MultiViewTrace.event(
        "mv_pane_complete",
        "job" to job,
        "pane" to paneIndex,
        "cancelled" to (failure is CancellationException),
        "failed" to (failure != null),
    )
}

internal fun replaceMultiViewPaneChannel(
    session: PlaybackSession,
    paneCount: Int,
    onPlaybackError: (String?) -> Unit,
    currentChannel: AxisChannel,
    navigation: LiveTvNavigation,
    serviceId: String,
    onTuneMultiViewPlayer: (Int, String?) -> Unit,
    scope: CoroutineScope,
    paneState: MutableState<List<AxisChannel?>>,
    channelIndex: MutableIntState,
    browsePadOpen: MutableState<Boolean>,
    sessionEpoch: MutableIntState,
    state: State<LiveTvGuideContext?>,
    guideContext: LiveTvGuideContext,
    screenState: MutableState<AxisScreen>,
    focusState: MutableIntState,
    onVolumeChange: (Float) -> Unit,
    onAudioPaneChange: (Int?) -> Unit,
    onRefresh: () -> Unit,
    paneIndex: Int,
    channel: AxisChannel,
) {
    if (!session.isCurrent()) return

    // Indices outside the visible pane count are ignored; pane 0 is allowed here, unlike in
    // removal.
    if (paneIndex in 0 until paneCount) {
        // A channel shown in another pane is refused, so each channel occupies at most one pane.
        val duplicate = readMultiViewChannels(paneState).withIndex().any { (other, resident) ->
            other != paneIndex && resident?.id == channel.id
        }
        if (duplicate) return
        if (readMultiViewChannels(paneState).getOrNull(paneIndex)?.id == channel.id) return

        session.cancel(paneIndex)
        // The old occupant is read before the list is rewritten; it decides below between tuning
        // at once and clearing then queuing.
        val existingAtTarget = readMultiViewChannels(paneState).getOrNull(paneIndex)
        val updated = readMultiViewChannels(paneState).toMutableList()
        while (updated.size < MULTI_VIEW_MAX_PANES) {
            updated.add(null)
        }
        updated[paneIndex] = channel
        setMultiViewChannels(paneState, updated)
        // The primary pane is changed through navigation selection rather than through a
        // multi-view player.
        if (paneIndex == 0) {
            onPlaybackError(null)
            val sameChannel = currentChannel.id == channel.id
            navigation.select(ServiceChannelKey(serviceId, channel.id), false)
            setChannelIndex(channelIndex, 0)
            writeBrowsePadOpen(browsePadOpen, true)
            // When the primary already shows this channel, selecting it changes nothing, so the
            // session epoch is incremented, for example from 3 to 4.
            if (sameChannel) {
                setSessionEpoch(sessionEpoch, readSessionEpoch(sessionEpoch) + 1)
            }
        } else {
            val playerIndex = paneIndex - 1
            val url = preferredStreamUrl(channel)
            // An empty pane tunes at once; an occupied pane is cleared first and retuned after
            // the 300 ms debounce.
            if (existingAtTarget == null) {
                onTuneMultiViewPlayer(playerIndex, url)
            } else {
                onTuneMultiViewPlayer(playerIndex, null)
                queueMultiViewPane(
                    session, scope, state, guideContext, onTuneMultiViewPlayer, screenState, paneState,
                    paneIndex, channel,
                )
            }
        }
        // Audio is rebalanced only when the replaced pane holds the focus; otherwise the listener
        // keeps the current audio.
        if (readMultiViewFocus(focusState) == paneIndex) {
            applyMultiViewAudioFocus(onVolumeChange, onAudioPaneChange, paneState, paneIndex, updated)
        }
        scope.launch {
            delay(1_500L)
            onRefresh()
        }
    }
}

internal fun removeMultiViewPane(
    session: PlaybackSession,
    paneCount: Int,
    onTuneMultiViewPlayer: (Int, String?) -> Unit,
    scope: CoroutineScope,
    paneState: MutableState<List<AxisChannel?>>,
    focusState: MutableIntState,
    onVolumeChange: (Float) -> Unit,
    onAudioPaneChange: (Int?) -> Unit,
    onRefresh: () -> Unit,
    paneIndex: Int,
) {
    if (!session.isCurrent()) return
    // The cancel runs before the range check, so even an index outside the range cancels its
    // pending job.
    session.cancel(paneIndex)
    // Pane 0 can never be removed; only secondary panes are cleared and their players detached.
    if (paneIndex in 1 until paneCount) {
        val updated = readMultiViewChannels(paneState).toMutableList()
        while (updated.size < MULTI_VIEW_MAX_PANES) {
            updated.add(null)
        }
        updated[paneIndex] = null
        setMultiViewChannels(paneState, updated)
        onTuneMultiViewPlayer(paneIndex - 1, null)
        if (readMultiViewFocus(focusState) == paneIndex) {
            // Move the audio focus to the first remaining pane, or the primary one.
            val fallback = updated.indices
                .firstOrNull { it < paneCount && updated[it] != null } ?: 0
            setMultiViewFocusIndex(focusState, fallback)
            applyMultiViewAudioFocus(onVolumeChange, onAudioPaneChange, paneState, fallback, updated)
        }
        scope.launch {
            delay(1_500L)
            onRefresh()
        }
    }
}

internal fun markCurrentChannelSuccessful(
    navigation: LiveTvNavigation,
    key: ServiceChannelKey,
    onChannelSuccessful: (ServiceChannelKey) -> Unit,
    session: PlaybackSession,
    state: State<LiveTvGuideContext?>,
    guideContext: LiveTvGuideContext,
    callbackEpoch: Int,
    sessionEpoch: MutableIntState,
    channelIndex: MutableIntState,
    candidateIndex: Int,
) {
    // The condition short-circuits, so markSuccessful is called only by callbacks that still own
    // playback for this callbackEpoch and key. The channel index and the success callback change only
    // when both checks pass.
    if (!ownsPlaybackCallbacks(session, state, guideContext, callbackEpoch, navigation, key, sessionEpoch) ||
        !navigation.markSuccessful(key)
    ) return
    setChannelIndex(channelIndex, candidateIndex)
    onChannelSuccessful(key)
}
