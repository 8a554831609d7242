/*
 * Adds a program-title tie-break to any base comparator: a nonzero base result is returned as is,
 * otherwise titles decide. For example, two reminders on one channel sort by title.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

/** Orders reminders by the base comparator, then by program title. */
class ReadyTvShellChannelThenProgramComparator(
    private val base: Comparator<AxisProgramReminder>,
) : Comparator<AxisProgramReminder> {
    override fun compare(left: AxisProgramReminder, right: AxisProgramReminder): Int {
        val compared = base.compare(left, right)
        if (compared != 0) {
            return compared
        }
        return compareValues(left.programTitle, right.programTitle)
    }
}
