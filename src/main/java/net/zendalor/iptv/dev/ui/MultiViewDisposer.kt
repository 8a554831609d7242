/*
 * Runs the given multi-view player disposal callback when its Compose effect is disposed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MultiViewDisposer(
    private val onDisposeMultiViewPlayers: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onDisposeMultiViewPlayers()
}
