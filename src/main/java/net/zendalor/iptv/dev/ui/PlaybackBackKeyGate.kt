/*
 * Pairs a back-key down with its key up. onDown records the action from the first press, and onUp
 * returns it once and clears the gate.
 */
package net.zendalor.iptv.dev.ui

internal class PlaybackBackKeyGate {
    private var armed: PlaybackBackAction? = null

    fun onDown(action: PlaybackBackAction, repeatCount: Int) {
        // Only the initial down of a key cycle arms the gate; auto-repeats are ignored.
        if (repeatCount == 0) armed = action
    }

    fun onUp(current: PlaybackBackAction): PlaybackBackAction {
        val previous = armed ?: return PlaybackBackAction.NONE
        armed = null
        // If nothing applies at key up, such as while saving, the armed action is dropped.
        if (current == PlaybackBackAction.NONE) return PlaybackBackAction.NONE
        // An armed guide open yields to whatever action applies at key up.
        if (previous == PlaybackBackAction.OPEN_GUIDE) return current
        return previous
    }
}
