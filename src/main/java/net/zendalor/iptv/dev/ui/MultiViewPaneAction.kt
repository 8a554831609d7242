/*
 * Names the two actions offered for a multi-view pane.
 */
package net.zendalor.iptv.dev.ui

internal enum class MultiViewPaneAction {
    CHANGE_CHANNEL,
    REMOVE_PANE
}
