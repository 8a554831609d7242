/*
 * Lets a DisposableEffect close the given EpgCacheLoads when the effect is disposed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EpgCacheLoadsDisposable(
    private val epgCacheLoads: EpgCacheLoads<*>,
) : DisposableEffectResult {
    override fun dispose() {
        epgCacheLoads.close()
    }
}
