/*
 * Maps native D-pad, OK and Back key events onto a reminder modal as a (KeyEvent) -> Boolean
 * handler. The selection indexes and armed-press flags live in Compose state owned by the caller,
 * which this class only reads and writes. A key-down moves the selection or arms a press, and the
 * matching key-up clears the arm before calling onWatch or onDismiss.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import net.zendalor.iptv.dev.data.AxisProgramReminder

/**
 * Key handling for the reminder modal: Left/Right toggle between Watch and
 * Cancel, Up/Down move across grouped reminders, Center/Enter activate the
 * selected action, and Back dismisses. OK and Back are armed on key-down and
 * resolved on key-up. Every key event is consumed.
 */
private class ReminderPromptKeyHandler(
    private val actionable: Boolean,
    private val grouped: Boolean,
    private val orderedReminders: List<AxisProgramReminder>,
    private val onWatch: (AxisProgramReminder) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedActionIndex: MutableIntState,
    private val selectedProgramIndex: MutableIntState,
    private val okPressArmed: MutableState<Boolean>,
    private val backPressArmed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = onKey(event.nativeKeyEvent)

    fun onKey(nativeKey: android.view.KeyEvent): Boolean = when (nativeKey.action) {
        android.view.KeyEvent.ACTION_DOWN -> when (nativeKey.keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                // Only the first key-down arms the press, so auto-repeat events while the key is
                // held change nothing. A key-up that had no key-down of its own is ignored.
                if (nativeKey.repeatCount == 0) backPressArmed.value = true
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT,
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (actionable && nativeKey.repeatCount == 0) {
                    // Flips 0 to 1 and 1 to 0, so the index must stay in that range. Repeats are
                    // ignored, so holding the key does not flicker the selection.
                    selectedActionIndex.intValue = 1 - selectedActionIndex.intValue
                }
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                if (actionable && grouped) {
                    // Stops at the first reminder, so index 0 stays 0.
                    selectedProgramIndex.intValue =
                        (selectedProgramIndex.intValue - 1).coerceAtLeast(0)
                }
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (actionable && grouped) {
                    // Stops at the last reminder. With an empty list, lastIndex is -1 and the
                    // index becomes -1, which getOrNull later treats as no selection.
                    selectedProgramIndex.intValue =
                        (selectedProgramIndex.intValue + 1)
                            .coerceAtMost(orderedReminders.lastIndex)
                }
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> {
                if (nativeKey.repeatCount == 0) okPressArmed.value = true
                true
            }
            else -> true
        }

        android.view.KeyEvent.ACTION_UP -> when (nativeKey.keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                val armed = backPressArmed.value
                // Clearing the flag before acting makes each armed press fire at most once.
                backPressArmed.value = false
                if (armed) onDismiss()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> {
                val armed = okPressArmed.value
                okPressArmed.value = false
                if (armed) {
                    // Index 0 is Watch; index 1, or a prompt that is not actionable, dismisses
                    // instead.
                    if (actionable && selectedActionIndex.intValue == 0) {
                        // An index outside the list yields null, so nothing happens and the prompt
                        // stays open.
                        orderedReminders
                            .getOrNull(selectedProgramIndex.intValue)
                            ?.let(onWatch)
                    } else {
                        onDismiss()
                    }
                }
                true
            }
            else -> true
        }

        else -> true
    }
}
