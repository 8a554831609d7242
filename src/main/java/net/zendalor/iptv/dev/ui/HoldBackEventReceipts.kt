/*
 * Deduplicates Back events. Each stamp and window pair gets one receipt that records which
 * dispatch stages have seen it, whether it was cancelled or retired, and the decision from its
 * single processing. A later stage reuses that decision, a repeat of the same stage is consumed,
 * and retiring turns every remembered decision into consume.
 */
package net.zendalor.iptv.dev.ui

/**
 * Remembers the recent physical Back events per window so that each event is processed once
 * and later dispatch stages get the same decision.
 */
internal class HoldBackEventReceipts {
    private class Receipt(val stamp: HoldBackEventStamp, val window: Any) {
        var phases = 0
        var cancelled = false
        var retired = false
        var decision: Boolean? = null
    }

    // Holds at most the 32 most recent events.
    private val recent = ArrayList<Receipt>(32)

    /**
     * Runs [process] once per event and window; further stages reuse its decision.
     * Returns true when the event should be consumed.
     */
    fun dispatch(
        stamp: HoldBackEventStamp,
        window: Any,
        stage: HoldBackDispatchStage,
        cancelled: Boolean = false,
        process: () -> Boolean
    ): Boolean {
        // Each stage is one bit, PRE_IME 1 and NORMAL 2, so phases records the stages already
        // dispatched.
        val bit = 1 shl stage.ordinal
        val receipt = recent.firstOrNull { it.stamp == stamp && it.window === window }
        if (receipt != null) {
            if (cancelled && !receipt.cancelled) {
                receipt.cancelled = true
                // A cancelled event is retired and consumed, and processed once more as cancelled.
                receipt.retired = true
                receipt.decision = true
                process()
            }
            if (receipt.phases and bit != 0) return true
            receipt.phases = receipt.phases or bit
            // Only a decision of false lets the event through; a retired receipt is always
            // consumed.
            return receipt.retired || receipt.decision != false
        }
        val fresh = Receipt(stamp = stamp, window = window)
        fresh.phases = bit
        fresh.cancelled = cancelled
        recent += fresh
        if (recent.size > 32) recent.removeAt(0)
        // The receipt is already in the list, so a retireAll during process, as a successful
        // return does, turns this decision into consume.
        fresh.decision = process() || fresh.retired || fresh.cancelled
        return fresh.decision == true
    }

    /** Retires every remembered event; they are consumed from now on. */
    fun retireAll() {
        for (receipt in recent) {
            receipt.retired = true
            receipt.decision = true
        }
    }

    /** Retires every remembered event of [window]. */
    fun retireWindow(window: Any) {
        for (receipt in recent.filter { it.window === window }) {
            receipt.retired = true
            receipt.decision = true
        }
    }
}
