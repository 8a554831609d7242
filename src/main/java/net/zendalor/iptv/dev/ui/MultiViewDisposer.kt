package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

private class MultiViewDisposer(
    private val onDisposeMultiViewPlayers: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onDisposeMultiViewPlayers()
}
