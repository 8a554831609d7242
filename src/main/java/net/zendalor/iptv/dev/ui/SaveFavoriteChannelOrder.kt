/*
 * Saves a reordered favorite lineup under the guide context's account scope. It reports the
 * outcome only while that context is still current and active.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.State
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository

internal suspend fun saveFavoriteChannelOrder(
    repository: SettingsRepository,
    playingGuideData: LiveTvGuideContext,
    orderedIds: List<String>,
    expected: SavedFavoriteLineup,
    currentPlayingGuideData: State<LiveTvGuideContext>,
    onResult: (Boolean) -> Unit,
) {
val accountDirectoryName = playingGuideData.owner.accountScope
// Passes the expected lineup and a check that is true only while this same context instance is
// current and active.
val saved = repository.setFavoriteChannelOrder(
    accountDirectoryName,
    orderedIds,
    expected,
) {
    currentPlayingGuideData.value === playingGuideData && playingGuideData.isActive
}
// Checked again after the suspending save returns, so a result for a replaced or inactive context
// never reaches onResult.
if (
    currentPlayingGuideData.value === playingGuideData &&
    playingGuideData.isActive
) {
    onResult(saved)
}
}
