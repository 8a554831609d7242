/*
 * Handles confirm keys (D-pad center, Enter, numpad Enter) for an About transfer action. A first
 * key-down records the press, and the matching key-up starts the transfer through the updater.
 * Other keys return false so they propagate, while confirm keys are always consumed, even when
 * nothing happens.
 */
package net.zendalor.iptv.dev.update

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as NativeKeyEvent

private class UpdateAboutKeyHandler(
    private val press: AboutTransferPress,
    private val action: AboutTransfer,
    private val interactive: State<Boolean>,
    private val updater: CoviaUpdater,
    private val context: Context,
    private val state: State<UpdateState>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        if (native.keyCode != NativeKeyEvent.KEYCODE_DPAD_CENTER &&
            native.keyCode != NativeKeyEvent.KEYCODE_ENTER &&
            native.keyCode != NativeKeyEvent.KEYCODE_NUMPAD_ENTER
        ) return false

        // The transfer only fires when the key is released after a press that started on this action
        if (native.action == NativeKeyEvent.ACTION_DOWN && native.repeatCount == 0 && interactive.value) {
            // Auto-repeats and presses while interactive is false record nothing.
            press.down(action, native.downTime)
        } else if (native.action == NativeKeyEvent.ACTION_UP &&
            press.release(action, native.downTime) &&
            !native.isCanceled
        ) {
            // release() is evaluated before isCanceled, so it is still called for a canceled
            // key-up.
            activateTransfer(updater, action, context, interactive, state)
        }
        return true
    }
}
