/*
 * Holds the pure rules for the editor's save-button state and the back-key decision.
 */
package net.zendalor.iptv.dev.ui

/**
 * The first flag is true when the fields are valid or a submit is running. The second is true only
 * when the fields are valid and no submit is running. For example, valid while submitting gives
 * (true, false).
 */
internal fun tvServiceEditorSaveState(
    fieldsValid: Boolean,
    submitting: Boolean
): TvServiceEditorSaveState =
    TvServiceEditorSaveState(
        fieldsValid || submitting,
        fieldsValid && !submitting
    )

internal fun tvServiceEditorBackAction(
    submitting: Boolean,
    editingField: Boolean
): TvServiceEditorBackAction =
    when {
        // Submitting takes precedence over field editing, so back does nothing during a submit.
        submitting -> TvServiceEditorBackAction.NONE
        editingField -> TvServiceEditorBackAction.LEAVE_FIELD
        else -> TvServiceEditorBackAction.DISMISS
    }
