/*
 * Decides when the activity may build its content: only after the startup view has drawn its
 * first window frame, and then only once. recordDraw is called after each draw of the startup
 * view; takeIfReady is called by each startup attempt and hands out the start at most once.
 */
package net.zendalor.iptv.dev

internal class FirstWindowFrame {
    private var drawn = false
    private var taken = false

    /** Records a draw; returns true only for the first one, when a startup attempt should follow. */
    fun recordDraw(): Boolean {
        if (drawn) return false
        drawn = true
        return !taken
    }

    /**
     * Returns true once, for the first attempt made after the first frame while the activity is
     * [alive] and its window is [focused]; every later call returns false.
     */
    fun takeIfReady(alive: Boolean, focused: Boolean): Boolean {
        if (taken || !drawn || !alive || !focused) return false
        taken = true
        return true
    }
}
