/*
 * Disposable effect result that releases the fullscreen surface frame host when its effect leaves
 * composition.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

class SurfaceFrameHostDisposable(
    private val surfaceFrameHost: FullscreenSurfaceFrameHost,
) : DisposableEffectResult {
    override fun dispose() {
        surfaceFrameHost.release()
    }
}
