/*
 * Describes one program reminder for a channel's scheduled broadcast.
 */
package net.zendalor.iptv.dev.data

data class AxisProgramReminder(
    val channelId: String,
    val channelName: String,
    val programTitle: String,
    val startTimestamp: Long,
    val stopTimestamp: Long?
) {
    /**
     * Computed from channelId and startTimestamp only, so other fields never change it.
     */
    val id: String
        get() = axisProgramReminderId(channelId, startTimestamp)
}
