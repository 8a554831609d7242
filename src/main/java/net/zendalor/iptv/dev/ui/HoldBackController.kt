/*
 * Implements hold-to-return for Back. A DOWN starts a press and arms a timer through the injected
 * schedule. Once the press has lasted holdMs it is marked held, and the target captured at press
 * start returns if it still allows it. An UP ends the press, firing late if the timer has not run,
 * and reports whether ordinary Back should be suppressed. Target changes, cancelling, and
 * cancelled or cross-window releases invalidate the press so it can no longer fire.
 */
package net.zendalor.iptv.dev.ui

/**
 * Tracks a Back press and, once it has been held for [holdMs], invokes the return action of the
 * target that was registered when the press started.
 */
internal class HoldBackController(
    private val schedule: (delayMs: Long, task: () -> Unit) -> () -> Unit,
    private val nowMs: () -> Long,
    private val onReturned: () -> Unit = {},
    private val holdMs: Long = 650L
) {
    // downTime together with deviceId identifies a press; startedAt is the baseline for elapsed
    // time.
    private class Press(
        val downTime: Long,
        val deviceId: Int,
        val window: Any,
        val startedAt: Long,
        val targetId: Long?
    ) {
        var invalidated = false
        var held = false
        var cancelTimer: (() -> Unit)? = null
    }

    private data class Target(
        val id: Long,
        val owner: Any,
        val canReturn: () -> Boolean,
        val onReturn: () -> Unit
    )

    private var nextTarget = 0L
    private var target: Target? = null
    private var press: Press? = null

    /** Registers the current hold target and returns its cleanup. */
    fun registerTarget(
        owner: Any,
        canReturn: () -> Boolean,
        onReturn: () -> Unit
    ): () -> Unit {
        // A press begun under the previous target must never fire for the new one.
        invalidatePress()
        nextTarget++
        val registered = Target(nextTarget, owner, canReturn, onReturn)
        target = registered
        return {
            // Only the registration that is still current removes the target.
            if (target === registered) {
                target = null
                invalidatePress()
            }
        }
    }

    /**
     * Handles a Back DOWN. Returns true when the event should be consumed; a fresh press
     * starts the hold timer and returns false.
     */
    fun onDown(downTime: Long, deviceId: Int, repeatCount: Int, window: Any): Boolean {
        // Auto-repeat DOWNs of a key already down are consumed without restarting the timer.
        if (repeatCount > 0) return true
        val current = press
        // A duplicate DOWN for the press already in progress is consumed.
        if (current != null && current.downTime == downTime && current.deviceId == deviceId) return true
        // A new press replaces the previous one's pending timer.
        current?.cancelTimer?.invoke()
        val pressNew = Press(
            downTime = downTime,
            deviceId = deviceId,
            window = window,
            // A down time later than the local clock is not trusted.
            startedAt = minOf(nowMs(), downTime),
            targetId = target?.id
        )
        press = pressNew
        // Example: with holdMs 650 and a down time 200 ms before now, startedAt is the down time
        // and the timer is armed for 450 ms.
        arm(pressNew, (holdMs - elapsed(pressNew)).coerceAtLeast(0L))
        return false
    }

    /**
     * Handles a Back UP. Returns false only for a short, valid press of the current gesture,
     * so that ordinary back handling can run; otherwise the event should be consumed.
     */
    fun onUp(
        downTime: Long,
        deviceId: Int,
        window: Any,
        cancelled: Boolean = false,
        eventTime: Long = nowMs()
    ): Boolean {
        // An UP with no press in progress is consumed.
        val current = press ?: return true
        if (current.downTime != downTime || current.deviceId != deviceId) return true
        if (cancelled || (current.window !== window && !current.held)) {
            // A cancelled release, or one from another window before the hold fired, never returns.
            current.invalidated = true
        }
        // The hold may have elapsed before the timer ran; judge by the UP timestamp.
        if (!current.invalidated && !current.held && elapsed(current, eventTime) >= holdMs) {
            fire(current)
        }
        // Example: a release at 300 ms returns false so ordinary Back runs, while a release at 700
        // ms after the hold fired returns true.
        val suppress = current.held || current.invalidated
        current.cancelTimer?.invoke()
        if (press === current) press = null
        return suppress
    }

    /** Clears transient input authority without unregistering the currently composed page. */
    fun cancel() {
        invalidatePress()
    }

    /** Invalidates the pending press if it started in [window]. */
    fun cancelWindow(window: Any) {
        if (press?.window === window) invalidatePress()
    }

    private fun invalidatePress() {
        press?.let {
            it.invalidated = true
            it.cancelTimer?.invoke()
            it.cancelTimer = null
        }
    }

    // Clamped at zero so that an until earlier than startedAt never yields a negative elapsed
    // time.
    private fun elapsed(current: Press, until: Long = nowMs()): Long =
        (until - current.startedAt).coerceAtLeast(0L)

    private fun arm(current: Press, remaining: Long) {
        val cancel = schedule(remaining) { fire(current) }
        // If the press is no longer pending (e.g. the task already ran), cancel the timer instead of keeping it.
        if (press !== current || current.held || current.invalidated) cancel() else current.cancelTimer = cancel
    }

    private fun fire(current: Press) {
        if (press !== current || current.held || current.invalidated) return
        // The timer may run early; re-arm for the remaining time.
        val remaining = holdMs - elapsed(current)
        if (remaining > 0L) {
            arm(current, remaining)
            return
        }
        current.held = true
        current.cancelTimer?.invoke()
        current.cancelTimer = null
        // With no target, a target registered after the press began, or a target whose canReturn
        // is false, the press still ends as held, so its UP is consumed.
        val target = target ?: return
        // Only the target registered when the press started may return.
        if (target.id != current.targetId || !target.canReturn()) return
        target.onReturn()
        onReturned()
    }
}
