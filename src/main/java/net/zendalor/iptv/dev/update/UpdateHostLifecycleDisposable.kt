/*
 * Cleanup returned from a DisposableEffect: it detaches the lifecycle observer and then tells
 * navigation the foreground was lost, so leaving composition counts as losing the foreground.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class UpdateHostLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val navigation: UpdateBannerNavigation,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        navigation.foregroundLost()
    }
}
