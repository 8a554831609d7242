/*
 * Breaks ties left by the first comparator by comparing program titles, so reminders ranked equal
 * are ordered by title.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

private class ThenByProgramTitle<T>(
    private val first: Comparator<T>,
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val groupedOrder = first.compare(left, right)
        return if (groupedOrder != 0) {
            groupedOrder
        } else {
            // Both values are cast to AxisProgramReminder, so a tie between other element types
            // throws ClassCastException.
            compareValues(
                (left as AxisProgramReminder).programTitle,
                (right as AxisProgramReminder).programTitle,
            )
        }
    }
}
