/*
 * Tracks which quick-menu layer is open during playback and turns D-pad left, right and confirm
 * key events into layer moves or a chosen destination. Each key records its down event with its
 * time, the layer at down and whether it was admitted. Only the up event carrying the same
 * downTime acts, and only if the layer has not moved and nothing retired the press in between.
 * Left, confirm and right each keep their own newest-down time for ordering. close and retireKeys
 * void every pending press.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Presses finish in arrival order, so an auto-repeat or a stale press cannot advance twice.
 */
class PlaybackQuickMenuNavigation {
    /**
     * Left opens the layers deeper, in the order CLOSED, CHANNELS, CONTROLS. Right steps back the
     * other way.
     */
    enum class Layer {
        CLOSED,
        CHANNELS,
        CONTROLS,
    }

    private class Press(
        val downTime: Long,
        val layer: Layer,
        val admitted: Boolean,
        var retired: Boolean = false,
    )

    private class ConfirmPress(
        val downTime: Long,
        val entry: QuickMenuDestination,
        var retired: Boolean = false,
    )

    /**
     * This is Compose state, so a layer change recomposes readers. Only this class writes it.
     */
    var layer by mutableStateOf(Layer.CLOSED)
        private set
    private var press: Press? = null
    private var confirmPress: ConfirmPress? = null
    private var newestDownTime: Long? = null
    private var newestConfirmDownTime: Long? = null

    // A queued D-pad-right release must retreat only from the layer that admitted its down.
    // D-pad right has its own chronology.
    private var rightPress: Press? = null
    private var newestRightDownTime: Long? = null

    /**
     * Returns true only when the release actually advanced the layer. Down events always return
     * false.
     */
    fun leftKey(
        downTime: Long,
        actionDown: Boolean,
        repeatCount: Int,
        cancelled: Boolean = false,
        allowAdvance: Boolean = true,
    ): Boolean {
        if (actionDown) {
            // Only a first, non-repeat down that is strictly newer arms a press. For example,
            // after newest 100, a down at 90 or 100 is ignored.
            if (repeatCount == 0 && newestDownTime?.let { downTime > it } != false) {
                newestDownTime = downTime
                // admitted records allowAdvance and cancelled at down. The release checks them
                // again, so both must hold at each end.
                press = Press(downTime, layer, allowAdvance && !cancelled)
            }
            return false
        }
        val current = press ?: return false
        // A release that does not match the armed down is ignored and leaves that press armed.
        if (current.downTime != downTime) return false
        press = null
        if (
            current.retired ||
            !current.admitted ||
            !allowAdvance ||
            cancelled ||
            repeatCount != 0 ||
            current.layer != layer
        ) return false
        val next = when (layer) {
            Layer.CLOSED -> Layer.CHANNELS
            Layer.CHANNELS, Layer.CONTROLS -> Layer.CONTROLS
        }
        // In CONTROLS, left stays put and returns false.
        if (next == layer) return false
        layer = next
        return true
    }

    /**
     * Returns the destination to open, or null. A press arms only in CONTROLS with a non-null
     * selection.
     */
    fun confirmKey(
        downTime: Long,
        actionDown: Boolean,
        repeatCount: Int,
        selectedEntry: QuickMenuDestination?,
        cancelled: Boolean = false,
    ): QuickMenuDestination? {
        if (actionDown) {
            if (repeatCount == 0 && newestConfirmDownTime?.let { downTime > it } != false) {
                newestConfirmDownTime = downTime
                confirmPress = selectedEntry
                    ?.takeIf { layer == Layer.CONTROLS && !cancelled }
                    ?.let { ConfirmPress(downTime, it) }
            }
            return null
        }
        val current = confirmPress ?: return null
        if (current.downTime != downTime) return null
        confirmPress = null
        // The selection must be unchanged since the down, so moving focus during a hold cancels
        // the confirm.
        return current.takeIf {
            !it.retired &&
                layer == Layer.CONTROLS &&
                repeatCount == 0 &&
                !cancelled &&
                selectedEntry == it.entry
        }?.entry
    }

    /**
     * Returns whether the event was consumed. A stale event is consumed even while closed.
     */
    fun rightKey(
        downTime: Long,
        actionDown: Boolean,
        repeatCount: Int,
        cancelled: Boolean = false,
        allowRetreat: Boolean = true,
    ): Boolean {
        // A down is stale when its time is not newer than the last armed right down, for example
        // 100 after 100.
        val staleDown = newestRightDownTime?.let { downTime <= it } == true
        if (actionDown) {
            // A repeated or stale down is consumed while the menu is open, but never arms a release.
            if (repeatCount != 0 || staleDown) return layer != Layer.CLOSED || staleDown
            // A down while closed is not consumed and records no time.
            if (layer == Layer.CLOSED) return false
            newestRightDownTime = downTime
            rightPress = Press(downTime, layer, allowRetreat && !cancelled)
            return true
        }
        val current = rightPress
        if (current != null && current.downTime == downTime) {
            rightPress = null
            if (
                !current.retired &&
                current.admitted &&
                allowRetreat &&
                !cancelled &&
                repeatCount == 0 &&
                current.layer == layer
            ) {
                // Retiring first means no press armed before the retreat can act on its release,
                // even if the layer later returns to the value it had at down.
                retireKeys()
                layer = when (layer) {
                    Layer.CLOSED, Layer.CHANNELS -> Layer.CLOSED
                    Layer.CONTROLS -> Layer.CHANNELS
                }
            }
            // A matched release is consumed even when it does not retreat.
            return true
        }
        return layer != Layer.CLOSED || staleDown
    }

    /**
     * Also voids pending releases, so a key held across closing cannot reopen or confirm.
     */
    fun close() {
        retireKeys()
        layer = Layer.CLOSED
    }

    // Marks every pending press as stale so its release has no effect; only a later press is new.
    fun retireKeys() {
        press?.retired = true
        confirmPress?.retired = true
        rightPress?.retired = true
    }
}
