/*
 * Builds the reminder card's text from a reminder list, showing the first reminder and counting
 * the rest as extras.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

internal fun reminderCardContent(
    reminders: List<AxisProgramReminder>,
    started: Boolean,
): ReminderCardContent? {
    // An empty list gives null, meaning no card.
    val primary = reminders.firstOrNull() ?: return null
    return ReminderCardContent(
        when {
            // For example, three started reminders give "3 shows on now" with an extra count of 2.
            reminders.size > 1 && started -> "${reminders.size} shows on now"
            reminders.size > 1 -> "${reminders.size} shows starting soon"
            started -> "On now"
            else -> "Starting soon"
        },
        primary.programTitle.ifBlank { "Programme reminder" },
        primary.channelName.ifBlank { "TV channel" },
        primary.startTimestamp,
        reminders.size - 1,
    )
}
