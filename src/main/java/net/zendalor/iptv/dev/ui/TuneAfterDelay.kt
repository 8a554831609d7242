/*
 * Waits briefly, then tunes the player to the current channel's preferred stream. It does so only
 * if the request is still current and this guide still owns playback callbacks. Afterwards it
 * records primaryTune as dispatched, provided the request has not been superseded.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackRequest
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider

internal suspend fun tuneAfterDelay(
    request: PlaybackRequest,
    currentChannel: AxisChannel,
    onTunePlayer: (String?, Boolean) -> Unit,
    provider: XtreamLiveTvProvider,
    primaryTune: Pair<ServiceChannelKey, Int>,
    playbackSession: PlaybackSession,
    currentPlayingGuideData: State<LiveTvGuideContext?>,
    playingGuideData: LiveTvGuideContext,
    callbackTuneNonce: Int,
    navigation: LiveTvNavigation,
    currentChannelKey: ServiceChannelKey,
    tuneRequestNonce: MutableIntState,
    preferredCandidateIndex: MutableIntState,
    dispatchedPrimaryTune: MutableState<Pair<ServiceChannelKey, Int>?>,
) {
    // The 180 ms wait comes before any check, so a request replaced during the pause returns
    // without tuning.
    delay(180L)
    val tunePlayback = request.isCurrent() &&
            ownsPlaybackCallbacks(
                playbackSession,
                currentPlayingGuideData,
                playingGuideData,
                callbackTuneNonce,
                navigation,
                currentChannelKey,
                tuneRequestNonce,
            )
    if (!tunePlayback) return
    // Without explicit candidates, fall back to the primary and alternate stream URLs.
    val candidates = currentChannel.streamCandidates.ifEmpty {
        listOfNotNull(currentChannel.streamUrl, currentChannel.alternateStreamUrl)
    }
    // A saved index outside the candidate list falls back to 0; for example, index 3 with two
    // candidates tunes the first one. With no candidates at all, onTunePlayer receives null. The
    // player's httpsOnly comes from the provider's rule for the playing guide's credentials.
    val preferredIndex = preferredCandidateIndex.intValue
        .takeIf { it in candidates.indices } ?: 0
    onTunePlayer(candidates.getOrNull(preferredIndex) ?: candidates.firstOrNull(), provider.requiresHttpsPlayback(playingGuideData.credentials))
    // This is checked again after the callback, so a request no longer current by then leaves
    // dispatchedPrimaryTune unchanged.
    if (!request.isCurrent()) return
    dispatchedPrimaryTune.value = primaryTune
}
