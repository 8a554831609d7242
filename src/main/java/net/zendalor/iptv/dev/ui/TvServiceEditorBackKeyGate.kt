/*
 * Pairs a back key-down with its key-up so that only a matched press yields an action. onDown arms
 * the gate, records downTime and may capture the action decided at that moment. onUp checks the
 * press, resolves the action, clears all state and suppresses the result in some cases. onDown
 * must come before onUp for any result other than NONE.
 */
package net.zendalor.iptv.dev.ui

internal class TvServiceEditorBackKeyGate {
    private var armed = false
    private var pressTime: Long? = null
    private var startedAction: TvServiceEditorBackAction? = null

    fun onDown(
        repeatCount: Int,
        submitting: Boolean? = null,
        editingField: Boolean? = null,
        downTime: Long? = null
    ) {
        // Auto-repeat events are ignored, so holding the key never re-arms the gate.
        if (repeatCount != 0) return
        // A second down with the same downTime leaves the first captured action in place.
        if (armed && pressTime != null && pressTime == downTime) return
        armed = true
        pressTime = downTime
        // Remember the action decided at key-down when the state is supplied.
        startedAction = if (submitting != null && editingField != null) {
            tvServiceEditorBackAction(
                submitting = submitting,
                editingField = editingField
            )
        } else {
            null
        }
    }

    fun onUp(
        submitting: Boolean,
        editingField: Boolean,
        downTime: Long? = null
    ): TvServiceEditorBackAction {
        // A mismatched up returns NONE and keeps the armed state. If no press time was recorded,
        // any up is accepted.
        if (pressTime != null && downTime != pressTime) return TvServiceEditorBackAction.NONE
        val wasArmed = armed
        // Use the key-down action if known, otherwise decide from the current state.
        val action = startedAction
            ?: tvServiceEditorBackAction(
                submitting = submitting,
                editingField = editingField
            )
        armed = false
        pressTime = null
        startedAction = null
        // For example, a down while a field is being edited captures LEAVE_FIELD. If submitting
        // has started by the time of the up, the result is still NONE.
        if (!wasArmed || submitting) return TvServiceEditorBackAction.NONE
        // A DISMISS captured at key-down is dropped if a field is being edited at key-up.
        return if (
            action == TvServiceEditorBackAction.DISMISS &&
            editingField
        ) {
            TvServiceEditorBackAction.NONE
        } else {
            action
        }
    }
}
