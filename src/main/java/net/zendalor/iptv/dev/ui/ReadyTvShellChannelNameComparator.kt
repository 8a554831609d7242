/*
 * Compares reminders only by channelName using compareValues, so two reminders on the same channel
 * compare as zero.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

/** Orders reminders by channel name. */
class ReadyTvShellChannelNameComparator : Comparator<AxisProgramReminder> {
    override fun compare(left: AxisProgramReminder, right: AxisProgramReminder): Int {
        return compareValues(left.channelName, right.channelName)
    }
}
