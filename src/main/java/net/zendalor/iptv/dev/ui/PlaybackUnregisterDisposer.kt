/*
 * A Compose effect result that calls the supplied unregister callback on dispose. It also holds
 * hold-back access, navigation, the playback session and a return-to-live state.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.player.PlaybackSession

internal class PlaybackUnregisterDisposer(
    private val holdBack: HoldBackAccess,
    private val navigation: LiveTvNavigation,
    private val playbackSession: PlaybackSession,
    private val unregister: () -> Unit,
    private val returnToLiveDelegate: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
    }
}
