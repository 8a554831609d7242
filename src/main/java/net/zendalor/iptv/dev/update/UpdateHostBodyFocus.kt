/*
 * Moves focus to the notes body only when navigation allows interaction and the notes flag is set;
 * otherwise it does nothing.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle

fun requestBodyFocusIfReady(
    navigation: UpdateBannerNavigation,
    bodyFocus: FocusRequester,
    lifecycle: Lifecycle,
    updater: CoviaUpdater,
    notes: MutableState<Boolean>,
) {
    if (navigation.canInteract(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED), availableNow(updater)) && notes.value) {
        bodyFocus.requestFocus()
    }
}
