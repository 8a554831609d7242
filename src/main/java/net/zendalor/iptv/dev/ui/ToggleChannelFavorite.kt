/*
 * Toggles a channel's favorite state for an EPG account, with a playback-callback ownership check
 * on each side of the suspending write. The repository is called only while this guide owns
 * callbacks; otherwise the result is false. The result goes to onResult only if ownership still
 * holds after the toggle, so a guide that lost control never receives a result.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession

internal suspend fun toggleChannelFavorite(
    settingsRepository: SettingsRepository,
    epgAccountScope: String,
    liveChannel: AxisChannel,
    channels: List<AxisChannel>,
    expected: SavedFavoriteLineup,
    onResult: (Boolean?) -> Unit,
    playbackSession: PlaybackSession,
    currentPlayingGuideData: State<LiveTvGuideContext?>,
    playingGuideData: LiveTvGuideContext,
    callbackTuneNonce: Int,
    navigation: LiveTvNavigation,
    currentChannelKey: ServiceChannelKey?,
    tuneRequestNonce: MutableIntState,
) {
    val result = if (
        ownsPlaybackCallbacks(
            playbackSession = playbackSession,
            guideContextState = currentPlayingGuideData,
            context = playingGuideData,
            sessionEpoch = callbackTuneNonce,
            liveNavigation = navigation,
            key = currentChannelKey,
            sessionEpochState = tuneRequestNonce,
        )
    ) {
        // The known channel ids are passed lazily as a sequence in list order, together with the
        // lineup the caller expected.
        settingsRepository.toggleFavoriteChannel(
            accountScope = epgAccountScope,
            channelId = liveChannel.id.value,
            orderedKnownChannelIds = channels.asSequence()
                .map { it.id.value },
            expected = expected,
        )
    } else {
        // Ownership was lost before the write, so stored favorites are left alone and false
        // becomes the result.
        false
    }
    // The toggle suspends, so playback or navigation may have changed meanwhile; ownership is
    // checked again before reporting.
    if (ownsPlaybackCallbacks(
            playbackSession = playbackSession,
            guideContextState = currentPlayingGuideData,
            context = playingGuideData,
            sessionEpoch = callbackTuneNonce,
            liveNavigation = navigation,
            key = currentChannelKey,
            sessionEpochState = tuneRequestNonce,
        )
    ) {
        onResult(result)
    }
}
