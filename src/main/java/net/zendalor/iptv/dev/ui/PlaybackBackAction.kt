/*
 * Possible back-key outcomes during playback. NONE means the key does nothing.
 */
package net.zendalor.iptv.dev.ui

internal enum class PlaybackBackAction {
    NONE,
    DISMISS_SNAPPED_REMOVAL,
    DISMISS_DETAILS,
    CANCEL_MOVE,
    DISMISS_MENU,
    DISMISS_BROWSER,
    DISMISS_INFO,
    OPEN_GUIDE,
}
