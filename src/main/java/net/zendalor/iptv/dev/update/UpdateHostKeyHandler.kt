/*
 * Key handler for the update notes pane: up and down scroll the pane, right moves focus to the
 * close control, and other keys pass through. While navigation disallows interaction or notes is
 * off, every key is consumed, so nothing reaches other handlers.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.view.KeyEvent as NativeKeyEvent

private class UpdateHostKeyHandler(
    private val navigation: UpdateBannerNavigation,
    private val scope: CoroutineScope,
    private val closeFocus: FocusRequester,
    private val lifecycle: Lifecycle,
    private val updater: CoviaUpdater,
    private val notes: MutableState<Boolean>,
    private val scroll: ScrollState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        val active = navigation.canInteract(
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            availableNow(updater),
        ) && notes.value
        // Swallow every key while the notes pane cannot be used
        if (!active) return true

        when (native.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_DOWN,
            NativeKeyEvent.KEYCODE_DPAD_UP,
            -> if (native.action == NativeKeyEvent.ACTION_DOWN) {
                // scrollBy suspends, so it runs in the supplied scope; every key-down, including
                // repeats, scrolls 80 pixels down or back up.
                scope.launch {
                    scroll.scrollBy(if (native.keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN) 80f else -80f)
                }
            }
            // Only the first key-down moves focus; key-ups of handled keys still return true.
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> if (native.action == NativeKeyEvent.ACTION_DOWN && native.repeatCount == 0) {
                closeFocus.requestFocus()
            }
            else -> return false
        }
        return true
    }
}
