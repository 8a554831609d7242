/*
 * Pairs a batch of program reminders with the kind of prompt shown for them.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

internal data class AxisReminderPrompt(
    val reminders: List<AxisProgramReminder>,
    val kind: AxisReminderPromptKind,
) {
    /**
     * Reads the first reminder, so an empty reminders list throws NoSuchElementException.
     */
    val startTimestamp: Long get() = reminders.first().startTimestamp
}
