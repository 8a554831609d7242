/*
 * Disposable-effect result that, on dispose, invokes whichever callback dismissed holds at that
 * moment, not the one held at creation.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class GuideDismissedDisposeEffect(
    val dismissed: State<() -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        dismissed.value.invoke()
    }
}
