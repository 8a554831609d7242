/*
 * Opens a pane on the release of a select key whose press started while the gate was active, so a
 * press that began elsewhere, or its key-up landing after the pane took focus, cannot activate a
 * control inside it. While active, every select event is held (consumed) until that release;
 * other keys and inactive states pass and disarm the gate.
 */
package net.zendalor.iptv.dev.account

internal class AccountEntryKeyGate {
    enum class Result { PASS, HOLD, OPEN }

    private var armed = false

    fun handle(
        active: Boolean,
        selectPressed: Boolean,
        keyDown: Boolean,
        keyUp: Boolean,
        repeatCount: Int,
    ): Result {
        if (!active || !selectPressed) {
            armed = false
            return Result.PASS
        }
        if (keyDown) {
            if (repeatCount == 0) armed = true
            return Result.HOLD
        }
        if (keyUp && armed) {
            armed = false
            return Result.OPEN
        }
        return Result.HOLD
    }
}
