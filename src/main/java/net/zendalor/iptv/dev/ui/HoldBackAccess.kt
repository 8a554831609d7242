/*
 * Adapts Android Back key events to hold-to-return. Each event is stamped and passed through
 * receipts, so every window and dispatch stage gets one consistent decision, and only the first
 * pass reaches the controller. Registering a target, cancelling, or a completed return retires all
 * remembered events, so their later stages are consumed. The newest registration owns cleanup, and
 * older cleanups do nothing. returnedNonce is Compose state that is incremented on each return, so
 * UI can observe it.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Routes physical Back events through per-event receipts into a [HoldBackController]. */
class HoldBackAccess internal constructor(
    schedule: (Long, () -> Unit) -> () -> Unit,
    nowMs: () -> Long
) {
    private var targetVersion = 0L
    var returnedNonce by mutableIntStateOf(0)
        private set
    // Identity passed as the window for key events of the main window.
    internal val mainWindowKey: Any = Any()
    private val receipts = HoldBackEventReceipts()
    /**
     * On a successful return, earlier events are retired so that their remaining stages are
     * consumed rather than handled as ordinary Back.
     */
    private val controller = HoldBackController(schedule = schedule, nowMs = nowMs, onReturned = {
        receipts.retireAll()
        returnedNonce += 1
    })

    fun registerTarget(
        owner: Any,
        canReturn: () -> Boolean,
        onReturn: () -> Unit
    ): () -> Unit {
        // Events already seen belong to the previous target; the cleanup is checked by registration version.
        receipts.retireAll()
        targetVersion += 1
        val version = targetVersion
        val unregister = controller.registerTarget(owner, canReturn, onReturn)
        // Guards against running the same cleanup twice.
        var unregistered = false
        return {
            if (!unregistered) {
                unregistered = true
                if (version == targetVersion) {
                    // Only the newest registration's cleanup retires receipts and unregisters.
                    receipts.retireAll()
                    unregister()
                }
            }
        }
    }

    /**
     * Retires receipts and invalidates any pending press but keeps the registered target.
     */
    fun cancel() {
        receipts.retireAll()
        controller.cancel()
    }

    internal fun cancelWindow(window: Any) {
        receipts.retireWindow(window)
        controller.cancelWindow(window)
    }

    /**
     * Routes a KEYCODE_BACK event through the receipts and the hold controller.
     * Returns true when the event should be consumed; other keys return false.
     */
    internal fun onKey(
        key: KeyEvent,
        window: Any,
        stage: HoldBackDispatchStage = HoldBackDispatchStage.PRE_IME
    ): Boolean {
        if (key.keyCode != KeyEvent.KEYCODE_BACK) return false
        val stamp = HoldBackEventStamp(
            downTime = key.downTime,
            eventTime = key.eventTime,
            deviceId = key.deviceId,
            keyCode = key.keyCode,
            action = key.action,
            repeatCount = key.repeatCount
        )
        // The lambda runs only the first time this event is seen for this window, and later stages
        // reuse its result; a cancelled copy of a seen event runs it again.
        return receipts.dispatch(stamp, window, stage, key.isCanceled) {
            when (key.action) {
                KeyEvent.ACTION_DOWN -> controller.onDown(key.downTime, key.deviceId, key.repeatCount, window)
                KeyEvent.ACTION_UP -> controller.onUp(key.downTime, key.deviceId, window, key.isCanceled, key.eventTime)
                // Other actions are consumed.
                else -> true
            }
        }
    }
}
