package net.zendalor.iptv.dev.ui

/**
 * Result of a back-key decision: ignore it, leave the current field, or dismiss.
 */
internal enum class TvServiceEditorBackAction {
    NONE,
    LEAVE_FIELD,
    DISMISS
}
