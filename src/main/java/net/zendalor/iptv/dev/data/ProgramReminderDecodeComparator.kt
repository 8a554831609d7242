/*
 * Orders program reminders by ascending startTimestamp through compareValues, and reminders with
 * equal start times compare as equal.
 */
package net.zendalor.iptv.dev.data

import kotlin.comparisons.compareValues

internal class ProgramReminderDecodeComparator : Comparator<AxisProgramReminder> {
    override fun compare(a: AxisProgramReminder, b: AxisProgramReminder): Int =
        compareValues(a.startTimestamp, b.startTimestamp)
}
