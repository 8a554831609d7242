package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.ui.TvServiceEditorBackAction.DISMISS
import net.zendalor.iptv.dev.ui.TvServiceEditorBackAction.LEAVE_FIELD
import net.zendalor.iptv.dev.ui.TvServiceEditorBackAction.NONE
import org.junit.Assert.assertEquals
import org.junit.Test

/** Back in the add/edit service editors acts only on a matched press and never during a save. */
class TvServiceEditorBackKeyGateTest {
    private val gate = TvServiceEditorBackKeyGate()

    @Test
    fun aMatchedPressLeavesTheFieldOrDismissesByTheStateAtKeyDown() {
        gate.onDown(0, submitting = false, editingField = true, downTime = 10L)
        assertEquals(LEAVE_FIELD, gate.onUp(submitting = false, editingField = false, downTime = 10L))
        gate.onDown(0, submitting = false, editingField = false, downTime = 20L)
        assertEquals(DISMISS, gate.onUp(submitting = false, editingField = false, downTime = 20L))
    }

    @Test
    fun strayReleasesRepeatsAndSavesDoNothing() {
        // A release with no press, such as the one of the key that opened the editor.
        assertEquals(NONE, gate.onUp(submitting = false, editingField = false, downTime = 5L))
        gate.onDown(1, submitting = false, editingField = false, downTime = 6L)
        assertEquals(NONE, gate.onUp(submitting = false, editingField = false, downTime = 6L))
        gate.onDown(0, submitting = false, editingField = false, downTime = 7L)
        assertEquals(NONE, gate.onUp(submitting = false, editingField = false, downTime = 8L))
        assertEquals(NONE, gate.onUp(submitting = true, editingField = false, downTime = 7L))
        // A dismiss decided at key-down is dropped when a field opened before the release.
        gate.onDown(0, submitting = false, editingField = false, downTime = 9L)
        assertEquals(NONE, gate.onUp(submitting = false, editingField = true, downTime = 9L))
    }
}
