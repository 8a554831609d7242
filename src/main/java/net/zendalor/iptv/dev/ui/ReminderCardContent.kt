/*
 * Immutable value holder for what one reminder card displays.
 */
package net.zendalor.iptv.dev.ui

data class ReminderCardContent(
    val heading: String,
    val programTitle: String,
    val channelName: String,
    val startTimestamp: Long,
    val additionalCount: Int
)
