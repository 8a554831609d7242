/*
 * Pairs a down event on an update action with its release; call down first, then release, which
 * always resets the record.
 */
package net.zendalor.iptv.dev.update

internal class AboutTransferPress {
    private var downTime: Long? = null
    private var pressedAction: AboutTransfer? = null

    fun down(action: AboutTransfer?, time: Long) {
        downTime = time
        pressedAction = action
    }

    // A press only counts when released on the same action and with the same down time.
    fun release(action: AboutTransfer?, time: Long): Boolean {
        // WAIT is never accepted, even when pressed and released on it.
        val accepted = downTime != null && downTime == time &&
            action != null && action != AboutTransfer.WAIT && action == pressedAction
        clear()
        return accepted
    }

    fun clear() {
        downTime = null
        pressedAction = null
    }
}
