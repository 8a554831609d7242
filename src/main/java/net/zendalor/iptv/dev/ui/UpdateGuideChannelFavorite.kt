/*
 * Toggles a channel that is already in the favorites lineup, or adds one that is not. The
 * resulting state is reported only if the same guide context is still current and active.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.State
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.model.AxisChannel

internal suspend fun updateGuideChannelFavorite(
    currentGuideData: State<LiveTvGuideContext?>,
    guideData: LiveTvGuideContext,
    channel: AxisChannel,
    expected: SavedFavoriteLineup,
    settingsRepository: SettingsRepository,
    onResult: (Boolean?) -> Unit,
) {
    // The reference comparison rejects a replacement guide context even when it is equal to this
    // one.
    if (
        currentGuideData.value !== guideData ||
        !guideData.isActive
    ) {
        return
    }
    val accountScope = guideData.owner.accountScope
    // An absent channel is added using the guide's channel order; a listed one is toggled against
    // the expected lineup.
    val isFavorite = if (channel.id.value in expected.ids) {
        settingsRepository.toggleFavoriteChannel(
            accountScope = accountScope,
            channelId = channel.id.value,
            expected = expected
        )
    } else {
        settingsRepository.addFavoriteChannel(
            accountScope = accountScope,
            channelId = channel.id.value,
            orderedKnownChannelIds = guideData.channels.asSequence()
                .map { it.id.value }
        )
    }
    // This is rechecked after the suspending write, so a replaced or inactive guide gets no
    // callback.
    if (
        currentGuideData.value !== guideData ||
        !guideData.isActive
    ) {
        return
    }
    onResult(isFavorite)
}
