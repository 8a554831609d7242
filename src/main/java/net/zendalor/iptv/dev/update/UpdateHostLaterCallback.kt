/*
 * Wraps later as a no-argument function object, forwarding the captured navigation,
 * lifecycle, updater and notes flag unchanged on each call.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

private class UpdateHostLaterCallback(
    private val navigation: UpdateBannerNavigation,
    private val lifecycle: Lifecycle,
    private val updater: CoviaUpdater,
    private val notes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        later(navigation, lifecycle, updater) { notes.value = it }
    }
}
