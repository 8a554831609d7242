/*
 * Immutable pair of flags, focusable and canSubmit, compared by value.
 */
package net.zendalor.iptv.dev.ui

internal data class TvServiceEditorSaveState(
    val focusable: Boolean,
    val canSubmit: Boolean,
)
