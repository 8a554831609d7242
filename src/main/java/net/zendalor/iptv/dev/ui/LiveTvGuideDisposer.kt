/*
 * Closes the guide lifecycle and then the playing lifecycle when the Compose effect that returned
 * it is disposed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

private class LiveTvGuideDisposer(
    private val guideLifecycle: LiveTvGuideLifecycle,
    private val playingLifecycle: LiveTvGuideLifecycle,
) : DisposableEffectResult {
    override fun dispose() {
        guideLifecycle.close()
        playingLifecycle.close()
    }
}
