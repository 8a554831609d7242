/*
 * Disposable effect result for the playback quick menu that, on disposal, clears the fullscreen OK
 * press state, cancels any pending OK long-press job and removes the player listener.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.Job

class PlaybackQuickMenuDisposable(
    private val fullscreenOk: FullscreenOkPress,
    private val player: Player,
    private val listener: Player.Listener,
    private val quickMenuOkLongPressJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        fullscreenOk.clear()
        quickMenuOkLongPressJob.value?.cancel()
        player.removeListener(listener)
    }
}
