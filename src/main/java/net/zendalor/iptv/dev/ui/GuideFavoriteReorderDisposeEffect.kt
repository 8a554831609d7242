/*
 * Disposable-effect result that cancels the favorite reorder session when the effect is disposed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

class GuideFavoriteReorderDisposeEffect(
    val favoriteReorder: FavoriteReorderSession
) : DisposableEffectResult {
    override fun dispose() {
        favoriteReorder.cancel()
    }
}
