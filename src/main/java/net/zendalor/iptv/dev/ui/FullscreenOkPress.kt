/*
 * Classifies an OK key press in fullscreen as a tap or a hold, with a 650 ms threshold. down
 * records the press and ignores key repeats. armHold can schedule a coroutine that fires the hold
 * action at the deadline. up ends the press, clears all state and returns the gesture, or null
 * when the hold was already handled. clear cancels any pending deadline.
 */
package net.zendalor.iptv.dev.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tells an OK tap from an OK hold in fullscreen. */
class FullscreenOkPress {
    enum class Gesture { TAP, HOLD }

    private data class Press(
        val key: Int,
        val device: Int,
        val downTime: Long,
        val target: Any,
    )

    private var pending: Press? = null
    private var heldAction: (() -> Unit)? = null
    private var deadline: Job? = null

    fun down(key: Int, device: Int, downTime: Long, repeat: Int, target: Any) {
        if (repeat != 0) return
        clear()
        pending = Press(key, device, downTime, target)
    }

    fun armHold(
        scope: CoroutineScope,
        now: () -> Long,
        wait: suspend (Long) -> Unit = { delay(it) },
        action: () -> Unit,
    ) {
        val press = pending ?: return
        if (heldAction != null) return
        heldAction = action
        val current = now()
        val due = press.downTime + HOLD_MS
        // If the hold window has already passed when arming, a full window restarts from now. For
        // example, down at 1000 and now at 1200 waits until 1650, but now at 1700 waits until
        // 2350.
        val boundary = if (current >= due) current + HOLD_MS else due
        deadline = scope.launch {
            wait((boundary - now()).coerceAtLeast(1L))
            // The identity check drops the timer when a newer press or clear has replaced this
            // one.
            if (pending === press) {
                clear()
                action()
            }
        }
    }

    fun heldRepeat(key: Int, device: Int, downTime: Long, eventTime: Long, target: Any): Boolean {
        val press = pending ?: return false
        // True only for a repeat of the same press, on the same target, at least 650 ms after
        // down.
        return key == press.key && device == press.device && downTime == press.downTime &&
            target == press.target && eventTime - press.downTime >= HOLD_MS
    }

    fun up(key: Int, device: Int, downTime: Long, eventTime: Long, target: Any, canceled: Boolean): Gesture? {
        val press = pending ?: return null
        if (key != press.key || device != press.device || eventTime < press.downTime) return null
        // An up event is accepted if its downTime matches the press or equals its own eventTime.
        if (downTime != press.downTime && downTime != eventTime) return null
        val held = heldAction
        clear()
        if (canceled || target != press.target) return null
        // Down at 1000 and up at 1500 gives TAP. Up at 1700 runs an armed hold action and returns
        // null, or returns HOLD if no action was armed.
        if (eventTime - press.downTime < HOLD_MS) return Gesture.TAP
        held?.invoke() ?: return Gesture.HOLD
        return null
    }

    fun clear() {
        pending = null
        heldAction = null
        deadline?.cancel()
        deadline = null
    }

    private companion object {
        const val HOLD_MS = 650L
    }
}
