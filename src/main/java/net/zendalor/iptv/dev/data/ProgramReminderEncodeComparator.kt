/*
 * Sorts program reminders earliest startTimestamp first, and two reminders starting at the same
 * instant compare as equal.
 */
package net.zendalor.iptv.dev.data

import kotlin.comparisons.compareValues

internal class ProgramReminderEncodeComparator : Comparator<AxisProgramReminder> {
    override fun compare(a: AxisProgramReminder, b: AxisProgramReminder): Int =
        compareValues(a.startTimestamp, b.startTimestamp)
}
