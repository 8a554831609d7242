/*
 * Detects the IME going from visible to hidden while editing. It returns true once per such
 * change, and leaving edit mode clears the remembered visibility.
 */
package net.zendalor.iptv.dev.ui

internal class TvServiceEditorImeGate {
    private var sawVisible = false

    fun hiddenAfterVisible(editing: Boolean, imeVisible: Boolean): Boolean {
        if (!editing) {
            sawVisible = false
            return false
        }
        if (imeVisible) {
            sawVisible = true
            return false
        }
        if (!sawVisible) return false
        sawVisible = false
        return true
    }
}
