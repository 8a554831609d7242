/*
 * Cleanup for the quick menu OK long press: on dispose it cancels the reorder session and any
 * stored long-press job, then retires the navigation keys.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class QuickMenuOkLongPressDisposable(
        private val favoriteReorder: FavoriteReorderSession,
        private val quickMenuNavigation: PlaybackQuickMenuNavigation,
        private val quickMenuOkLongPressJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        favoriteReorder.cancel()
        quickMenuOkLongPressJob.value?.cancel()
        quickMenuNavigation.retireKeys()
    }
}
