/*
 * Maps the open playback overlays to one back action in a fixed priority. Saving blocks the key,
 * then the highest overlay closes, and with none open the guide opens.
 */
package net.zendalor.iptv.dev.ui

internal fun playbackBackAction(
    snappedRemoval: Boolean,
    details: Boolean,
    move: Boolean,
    menu: Boolean,
    browser: Boolean,
    info: Boolean,
    saving: Boolean,
): PlaybackBackAction = when {
    saving -> PlaybackBackAction.NONE
    snappedRemoval -> PlaybackBackAction.DISMISS_SNAPPED_REMOVAL
    details -> PlaybackBackAction.DISMISS_DETAILS
    move -> PlaybackBackAction.CANCEL_MOVE
    menu -> PlaybackBackAction.DISMISS_MENU
    browser -> PlaybackBackAction.DISMISS_BROWSER
    info -> PlaybackBackAction.DISMISS_INFO
    else -> PlaybackBackAction.OPEN_GUIDE
}
