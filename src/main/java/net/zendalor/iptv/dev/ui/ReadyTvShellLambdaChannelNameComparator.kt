/*
 * Compares two reminders solely by channel name via compareValues, so it returns zero whenever
 * both channel names are equal.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder

/** Orders reminders by channel name. */
class ReadyTvShellLambdaChannelNameComparator : Comparator<AxisProgramReminder> {
    override fun compare(left: AxisProgramReminder, right: AxisProgramReminder): Int {
        return compareValues(left.channelName, right.channelName)
    }
}
